package com.example;

/**
 * Drawable resource IDs use the 0xPPTTEEEE layout: package 0x7F, type 0x08, then the entry. For
 * example, ic_add is 2131230837, which is 0x7F080075.
 */
public abstract class R$drawable {
    /**
     * Each value must match the resource table packaged with the app. An edited number makes the
     * lookup fail or load a different image.
     */
    public static int ic_add = 2131230837;
    public static int ic_admin_shield = 2131230838;
    public static int ic_block = 2131230839;
    public static int ic_campaign = 2131230846;
    public static int ic_check_circle = 2131230847;
    public static int ic_cleaning = 2131230848;
    public static int ic_close = 2131230849;
    public static int ic_content_copy = 2131230850;
    public static int ic_delete = 2131230851;
    public static int ic_edit = 2131230852;
    public static int ic_fullscreen = 2131230853;
    public static int ic_groups = 2131230854;
    public static int ic_info = 2131230855;
    public static int ic_lock = 2131230859;
    public static int ic_logout = 2131230860;
    public static int ic_menu = 2131230861;
    public static int ic_notifications = 2131230862;
    public static int ic_open_in_new = 2131230863;
    public static int ic_play_circle = 2131230867;
    public static int ic_push_pin = 2131230868;
    public static int ic_receipt = 2131230869;
    public static int ic_refresh = 2131230870;
    public static int ic_share = 2131230871;
    public static int ic_shield = 2131230872;
    public static int ic_shopping_bag = 2131230874;
    public static int ic_speed = 2131230875;
    public static int ic_sync_problem = 2131230876;
    public static int ic_system_update = 2131230877;
    public static int ic_visibility = 2131230878;
    public static int ic_wifi_off = 2131230879;
    public static int img_zombie_3d = 2131230880;
    public static int z4k_app_logo = 2131230896;
}

package com.example;

/**
 * String resource IDs use the same 0xPPTTEEEE layout with type 0x0F. For example,
 * about_add_video_cta is 2131689499, which is 0x7F0F001B. The drawable IDs use type 0x08, so none
 * of these values equals a drawable ID. The values rise in the same alphabetical order as the
 * names.
 */
public abstract class R$string {
    /**
     * These fields are static but not final, so they are not compile-time constants. Callers read
     * the current value at run time, and the names cannot be used as switch case labels.
     */
    public static int about_add_video_cta = 2131689499;
    public static int about_default_bio = 2131689500;
    public static int about_edit_links_cta = 2131689501;
    public static int about_link_copied = 2131689502;
    public static int about_link_open = 2131689503;
    public static int about_link_share = 2131689504;
    public static int about_link_soon = 2131689505;
    public static int about_no_videos_yet = 2131689506;
    public static int about_open_error = 2131689507;
    public static int about_socials_title = 2131689508;
    public static int about_videos_title = 2131689509;
    public static int about_watch_video = 2131689510;
    public static int action_clear_cache = 2131689512;
    public static int action_clear_logs = 2131689513;
    public static int action_immersive = 2131689514;
    public static int action_keep_screen_on = 2131689515;
    public static int action_launcher_update = 2131689516;
    public static int action_notifications = 2131689517;
    public static int action_open_admin = 2131689518;
    public static int action_open_security = 2131689519;
    public static int action_open_shop = 2131689520;
    public static int action_open_updates = 2131689521;
    public static int action_play_offline = 2131689522;
    public static int action_refresh_status = 2131689523;
    public static int action_reload = 2131689524;
    public static int action_return_login = 2131689525;
    public static int add_shop_item_cta = 2131689526;
    public static int admin_ban_cta = 2131689528;
    public static int admin_broadcast_cta = 2131689529;
    public static int admin_broadcast_title = 2131689530;
    public static int admin_dashboard_title = 2131689531;
    public static int admin_force_reconnect_title = 2131689532;
    public static int admin_kick_all = 2131689533;
    public static int admin_kick_game = 2131689534;
    public static int admin_kick_launcher = 2131689535;
    public static int admin_kick_player = 2131689536;
    public static int admin_kick_title = 2131689537;
    public static int admin_launcher_release_cta = 2131689538;
    public static int admin_launcher_release_title = 2131689539;
    public static int admin_moderation_title = 2131689540;
    public static int admin_pick_apk_cta = 2131689542;
    public static int admin_players_title = 2131689543;
    public static int admin_post_update_also = 2131689544;
    public static int admin_reban_cta = 2131689545;
    public static int admin_reconnect_all = 2131689546;
    public static int admin_reconnect_game = 2131689547;
    public static int admin_reconnect_launcher = 2131689548;
    public static int admin_reconnect_player = 2131689549;
    public static int admin_renotify_release_cta = 2131689550;
    public static int admin_team_title = 2131689551;
    public static int admin_unban_cta = 2131689552;
    public static int admin_upload_publish_cta = 2131689553;
    public static int antiddos_toggle_label = 2131689557;
    /**
     * Each value must match the packaged resource table. Looking up an ID that is absent throws
     * Resources.NotFoundException. An ID that belongs to another entry silently returns that
     * entry's text.
     */
    public static int app_name = 2131689558;
    public static int back_to_launcher = 2131689561;
    public static int banned_overlay_title = 2131689563;
    public static int banned_switch_account = 2131689564;
    public static int buy_d17_cta = 2131689565;
    public static int cd_launcher_update = 2131689573;
    public static int cd_tactical_menu = 2131689575;
    public static int copied_toast = 2131689597;
    public static int copy_number = 2131689598;
    public static int d17_checkout_title = 2131689600;
    public static int d17_instructions = 2131689601;
    /**
     * Like every entry here, this field holds only the resource ID. The text itself is in the
     * packaged resources and is read through Resources or Context.
     */
    public static int default_web_client_id = 2131689605;
    public static int error_message = 2131689607;
    public static int error_title = 2131689608;
    public static int exit_dialog_body = 2131689609;
    public static int exit_dialog_cancel = 2131689610;
    public static int exit_dialog_lobby = 2131689611;
    public static int exit_dialog_quit = 2131689612;
    public static int exit_dialog_title = 2131689613;
    public static int firestore_database_id = 2131689624;
    public static int firewall_logs_empty = 2131689626;
    public static int firewall_logs_title = 2131689627;
    public static int firewall_title = 2131689629;
    public static int firewall_toggle_label = 2131689630;
    public static int js_alert_ok = 2131689642;
    public static int js_confirm_cancel = 2131689643;
    public static int kick_banner_prefix = 2131689644;
    public static int label_base = 2131689645;
    public static int label_room = 2131689646;
    public static int label_survivor = 2131689647;
    public static int loading_game = 2131689648;
    public static int loading_launcher = 2131689649;
    public static int no_orders_yet = 2131689708;
    public static int no_shop_items_yet = 2131689709;
    public static int no_updates_yet = 2131689710;
    public static int notif_banner_open = 2131689712;
    public static int notif_channel_launcher_desc = 2131689713;
    public static int notif_channel_launcher_name = 2131689714;
    public static int notif_channel_shop_desc = 2131689715;
    public static int notif_channel_shop_name = 2131689716;
    public static int notif_channel_updates_desc = 2131689717;
    public static int notif_channel_updates_name = 2131689718;
    public static int offline_message = 2131689719;
    public static int offline_title = 2131689720;
    public static int play_offline = 2131689721;
    public static int players_online_label = 2131689722;
    public static int players_unknown = 2131689723;
    public static int post_update_cta = 2131689724;
    public static int reconnect_banner_prefix = 2131689728;
    public static int retry = 2131689729;
    public static int roster_add_member_cta = 2131689730;
    public static int roster_banner_title = 2131689732;
    public static int roster_discord_copied = 2131689734;
    public static int roster_edit_member_title = 2131689735;
    public static int roster_pick_photo_cta = 2131689737;
    public static int roster_remove_photo_cta = 2131689738;
    public static int roster_tap_profile_hint = 2131689739;
    public static int stat_blocked = 2131689744;
    public static int stat_inspected = 2131689745;
    public static int stat_rate_limited = 2131689746;
    public static int status_approved = 2131689750;
    public static int status_cancelled = 2131689752;
    public static int status_checking = 2131689753;
    public static int status_offline = 2131689754;
    public static int status_online = 2131689755;
    public static int status_pending = 2131689756;
    public static int status_rejected = 2131689757;
    public static int strict_domain_label = 2131689758;
    public static int tactical_menu_title = 2131689767;
    public static int update_dialog_apply_refresh = 2131689771;
    public static int update_dialog_badge = 2131689772;
    public static int update_dialog_download = 2131689773;
    public static int update_dialog_later = 2131689774;
    public static int update_dialog_mandatory_badge = 2131689775;
    public static int update_dialog_version_fmt = 2131689776;
    public static int update_open_link_error = 2131689777;
}

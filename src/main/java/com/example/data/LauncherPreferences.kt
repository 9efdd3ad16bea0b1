/*
 * Stores launcher state in one private SharedPreferences file: the last launch payload, display
 * and security toggles, notification and release-prompt flags, last-seen content ids and an order
 * status snapshot. Every write ends in apply(), which updates the in-memory copy at once and
 * writes to disk in the background, so a read straight after a write sees the new value. Keys are
 * plain string literals, so each getter and its setter must use the same one. The class holds
 * nothing but the preferences handle, so all instances share the same stored values.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import com.example.model.LaunchPayload

class LauncherPreferences(context: Context) {

    /**
     * Using applicationContext means the handle does not keep an Activity alive, and every
     * instance opens the same named file.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("z4k_launcher_prefs", Context.MODE_PRIVATE)

    /** Persists the launch payload. */
    fun saveLaunchPayload(payload: LaunchPayload) {
        // One editor carries all nine fields, so they are written together in a single apply
        // rather than one at a time.
        prefs.edit()
            .putString("zdb_token", payload.token)
            .putString("zdb_user", payload.username)
            .putString("zdb_base", payload.baseName)
            .putString("zdb_color", payload.baseColor)
            .putString("zdb_class", payload.playerClass)
            .putString("zdb_weapon", payload.startingWeapon)
            .putString("zdb_room", payload.room)
            .putString("zdb_device", payload.deviceId)
            .putLong("saved_at", payload.savedAtMillis)
            .apply()
    }

    /** Reads back the most recent payload, or null when the username or token is missing or blank. */
    fun getLastLaunchPayload(): LaunchPayload? {
        // A missing or blank username returns null before the token is read at all.
        val username = prefs.getString("zdb_user", null)?.takeUnless { it.isBlank() } ?: return null
        // A token stored as "" or "  " also yields null, so callers get a payload only when both
        // identity fields are present.
        val token = prefs.getString("zdb_token", null)?.takeUnless { it.isBlank() } ?: return null
        // Any other field that is absent falls back to a default: baseColor "#22c55e", playerClass
        // "soldier", startingWeapon "shotgun", room "ZOMBIE_1", baseName and deviceId empty,
        // savedAtMillis 0.
        return LaunchPayload(
            token = token,
            username = username,
            baseName = prefs.getString("zdb_base", "") ?: "",
            baseColor = prefs.getString("zdb_color", "#22c55e") ?: "",
            playerClass = prefs.getString("zdb_class", "soldier") ?: "",
            startingWeapon = prefs.getString("zdb_weapon", "shotgun") ?: "",
            room = prefs.getString("zdb_room", "ZOMBIE_1") ?: "",
            deviceId = prefs.getString("zdb_device", "") ?: "",
            savedAtMillis = prefs.getLong("saved_at", 0L)
        )
    }

    /** Drops the persisted token, user, base, room and save time. */
    fun clearLaunchPayload() {
        // Color, class, weapon and device keys stay stored, yet getLastLaunchPayload returns null
        // afterwards because user and token are gone.
        prefs.edit()
            .remove("zdb_token")
            .remove("zdb_user")
            .remove("zdb_base")
            .remove("zdb_room")
            .remove("saved_at")
            .apply()
    }

    /**
     * When never written, immersive mode and strict domain lock read false, while keep-screen-on,
     * firewall and anti-DDoS read true.
     */
    var isImmersiveMode: Boolean
        get() = prefs.getBoolean("immersive_mode", false)
        set(value) = prefs.edit().putBoolean("immersive_mode", value).apply()

    var isKeepScreenOn: Boolean
        get() = prefs.getBoolean("keep_screen_on", true)
        set(value) = prefs.edit().putBoolean("keep_screen_on", value).apply()

    var isFirewallEnabled: Boolean
        get() = prefs.getBoolean("firewall_enabled", true)
        set(value) = prefs.edit().putBoolean("firewall_enabled", value).apply()

    var isAntiDdosEnabled: Boolean
        get() = prefs.getBoolean("anti_ddos_enabled", true)
        set(value) = prefs.edit().putBoolean("anti_ddos_enabled", value).apply()

    var isStrictDomainLock: Boolean
        get() = prefs.getBoolean("strict_domain_lock", false)
        set(value) = prefs.edit().putBoolean("strict_domain_lock", value).apply()

    /**
     * Gives an empty string, never null, when no id has been stored.
     */
    var lastHandledCommandId: String
        get() = prefs.getString("last_handled_cmd_id", "") ?: ""
        set(value) = prefs.edit().putString("last_handled_cmd_id", value).apply()

    // --- Notification permission prompt + app-level preference ---

    var isNotificationsEnabled: Boolean
        get() = prefs.getBoolean("notifications_enabled", true)
        set(value) = prefs.edit().putBoolean("notifications_enabled", value).apply()

    /**
     * This flag is separate from isNotificationsEnabled and reads false until it is set to true.
     */
    fun hasPromptedNotificationPermission(): Boolean =
        prefs.getBoolean("notif_perm_prompted", false)

    fun setPromptedNotificationPermission(prompted: Boolean) {
        prefs.edit().putBoolean("notif_perm_prompted", prompted).apply()
    }

    // --- Release update prompt tracking ---

    var dismissedReleaseVersion: Int
        get() = prefs.getInt("dismissed_release_version", 0)
        set(value) = prefs.edit().putInt("dismissed_release_version", value).apply()

    /** Timestamp (ms) of the last release notification. */
    var lastNotifiedReleaseTimeMs: Long
        get() = prefs.getLong("last_notified_release_ms", 0L)
        set(value) = prefs.edit().putLong("last_notified_release_ms", value).apply()

    // --- Last-seen content ids ---

    fun getLastSeenUpdateId(): String? = prefs.getString("last_seen_update_id", null)

    /**
     * Each last-seen getter returns null until its setter has stored an id at least once.
     */
    fun setLastSeenUpdateId(id: String) {
        prefs.edit().putString("last_seen_update_id", id).apply()
    }

    fun getLastSeenShopItemId(): String? = prefs.getString("last_seen_shop_item_id", null)

    fun setLastSeenShopItemId(id: String) {
        prefs.edit().putString("last_seen_shop_item_id", id).apply()
    }

    fun getLastSeenBroadcastId(): String? = prefs.getString("last_seen_broadcast_id", null)

    fun setLastSeenBroadcastId(id: String) {
        prefs.edit().putString("last_seen_broadcast_id", id).apply()
    }

    /**
     * Last-known order statuses keyed by `orderId`, stored as a
     * `Set<String>` of `"id:status"` tokens.
     */
    var orderStatusSnapshot: Map<String, String>
        get() {
            // A missing key gives an empty map, and hasOrderStatusSnapshot tells this apart from
            // an empty set that was stored.
            val raw = prefs.getStringSet("order_status_snapshot", null) ?: return emptyMap()
            return raw.mapNotNull { token ->
                val idx = token.indexOf(':')
                // Splits at the first colon and drops tokens whose colon is first or last, so
                // "A1:shipped:late" becomes "A1" to "shipped:late", while ":paid" and "A1:" are
                // skipped.
                if (idx > 0 && idx < token.length - 1) token.substring(0, idx) to token.substring(idx + 1) else null
            }.toMap()
        }
        set(value) {
            // An entry reads back unchanged only when its id has no ':' and its status is not
            // empty. An empty map stores an empty set.
            prefs.edit().putStringSet(
                "order_status_snapshot",
                value.map { (id, status) -> "$id:$status" }.toSet()
            ).apply()
        }

    /**
     * True even when the stored set is empty, so it shows whether a snapshot was ever written.
     */
    fun hasOrderStatusSnapshot(): Boolean = prefs.contains("order_status_snapshot")
}

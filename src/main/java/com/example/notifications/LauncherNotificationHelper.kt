/*
 * Posts Android notifications on three channels (launcher updates, game updates and shop orders),
 * and each one opens MainActivity on a hub tab. Each public notify method fixes the channel, icon,
 * priority, notification ID range and tab name, then hands off to post. post checks the caller's
 * enabled flag and the runtime permission, creates the channels, wraps a MainActivity intent in a
 * PendingIntent and posts it. Because post recreates the channels every time, callers need not
 * call ensureChannels first.
 */
package com.example.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R

/**
 * System notifications for launcher, game updates, and shop activity.
 * Honors the caller's enabled flag and Android 13+ POST_NOTIFICATIONS.
 */
object LauncherNotificationHelper {

    /**
     * Channels exist only from API 26, so older devices return at once. Registering an ID that
     * already exists adds no duplicate, which lets post call this before every notification.
     */
    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val channels = listOf(
            NotificationChannel(
                "z4k_launcher_updates",
                context.getString(R.string.notif_channel_launcher_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.notif_channel_launcher_desc)
            },
            NotificationChannel(
                "z4k_game_updates",
                context.getString(R.string.notif_channel_updates_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.notif_channel_updates_desc)
            },
            NotificationChannel(
                "z4k_shop_orders",
                context.getString(R.string.notif_channel_shop_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.notif_channel_shop_desc)
            },
        )
        channels.forEach { manager.createNotificationChannel(it) }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; before that, posting needs no
     * grant, so this reports true.
     */
    fun hasPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The ID is fixed at 4101, so a new launcher update replaces the one still shown instead of
     * stacking.
     */
    fun notifyLauncherUpdate(context: Context, title: String, body: String, enabled: Boolean) {
        post(
            context = context,
            enabled = enabled,
            channelId = "z4k_launcher_updates",
            notificationId = 4101,
            iconRes = R.drawable.ic_system_update,
            title = title,
            body = body,
            target = "launcher_update",
            highPriority = true
        )
    }

    fun notifyGameUpdate(
        context: Context,
        key: String,
        title: String,
        body: String,
        enabled: Boolean
    ) {
        // IDs fall in 4200..4299. floorMod keeps the remainder non-negative, so a key whose
        // hashCode is -7 gives 93 and ID 4293, where plain % would give 4193. Keys with the same
        // remainder share an ID, and the later notification replaces the earlier one.
        post(
            context = context,
            enabled = enabled,
            channelId = "z4k_game_updates",
            notificationId = 4200 + Math.floorMod(key.hashCode(), 100),
            iconRes = R.drawable.ic_campaign,
            title = title,
            body = body,
            target = "updates",
            highPriority = false
        )
    }

    fun notifyShopItem(
        context: Context,
        key: String,
        title: String,
        body: String,
        enabled: Boolean
    ) {
        // Shop items use the same scheme in 4300..4399, so they never reuse a game-update or order
        // ID even though they share the shop channel with order status.
        post(
            context = context,
            enabled = enabled,
            channelId = "z4k_shop_orders",
            notificationId = 4300 + Math.floorMod(key.hashCode(), 100),
            iconRes = R.drawable.ic_shopping_bag,
            title = title,
            body = body,
            target = "shop",
            highPriority = false
        )
    }

    fun notifyOrderStatus(
        context: Context,
        key: String,
        title: String,
        body: String,
        enabled: Boolean
    ) {
        post(
            context = context,
            enabled = enabled,
            channelId = "z4k_shop_orders",
            notificationId = 4400 + Math.floorMod(key.hashCode(), 100),
            iconRes = R.drawable.ic_receipt,
            title = title,
            body = body,
            target = "orders",
            highPriority = true
        )
    }

    fun notifyBroadcast(
        context: Context,
        key: String,
        title: String,
        body: String,
        target: String,
        enabled: Boolean
    ) {
        // Only the exact string "shop" picks the shop channel; any other target, empty included,
        // goes to game updates, while the raw target still becomes the tab extra.
        val channel = when (target) {
            "shop" -> "z4k_shop_orders"
            else -> "z4k_game_updates"
        }
        post(
            context = context,
            enabled = enabled,
            channelId = channel,
            notificationId = 4500 + Math.floorMod(key.hashCode(), 100),
            iconRes = R.drawable.ic_notifications,
            title = title,
            body = body,
            target = target,
            highPriority = true
        )
    }

    private fun post(
        context: Context,
        enabled: Boolean,
        channelId: String,
        notificationId: Int,
        iconRes: Int,
        title: String,
        body: String,
        target: String,
        highPriority: Boolean
    ) {
        // If the flag is off or the grant is missing, the notification is dropped silently before
        // any channel or intent is built.
        if (!enabled || !hasPermission(context)) return
        ensureChannels(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and hands it
            // this intent rather than stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_hub_tab", target)
        }
        // The notification ID serves as the request code, so each ID gets its own PendingIntent.
        // UPDATE_CURRENT replaces its extras, so a reposted ID opens its newest tab.
        val pending = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // setPriority matters only below API 26; on newer devices the channel importance from
        // ensureChannels decides. BigTextStyle shows the full body when the notification is
        // expanded.
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(iconRes)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(if (highPriority) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Any exception from notify is swallowed, so posting never throws to the caller.
        runCatching {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        }
    }
}

/*
 * Reacts to each emitted broadcast list by comparing its first entry's ID with the last-seen
 * broadcast ID kept in viewModel.prefs. The first emission only records that ID. A later one whose
 * first ID is non-blank and different stores it, flags the Shop or Updates tab unread, shows an
 * in-app banner and posts a system notification.
 */
package com.example.ui

import android.app.Application
import com.example.model.BroadcastNotification
import com.example.model.NotificationTopic
import com.example.notifications.LauncherNotificationHelper
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class BroadcastCollector(
    private val viewModel: LauncherViewModel,
    private val appContext: Application
) : FlowCollector<List<BroadcastNotification>> {
    override suspend fun emit(broadcasts: List<BroadcastNotification>) {
        val newest = broadcasts.firstOrNull()
        val lastSeen = viewModel.prefs.getLastSeenBroadcastId()
        // No stored ID yet: record the current first broadcast's ID and return, so broadcasts that
        // already existed raise no alert.
        if (lastSeen == null) {
            viewModel.prefs.setLastSeenBroadcastId(newest?.id.orEmpty())
            return
        }
        if (newest != null && newest.id.isNotBlank() && newest.id != lastSeen) {
            viewModel.prefs.setLastSeenBroadcastId(newest.id)
            val topic = NotificationTopic.fromRaw(newest.topic)
            // Topic-based routing: SHOP topic → Shop tab, any other topic
            // → Updates tab.
            val shopBroadcast = topic == NotificationTopic.SHOP
            val tab = if (shopBroadcast) HubTab.SHOP else HubTab.UPDATES
            val type = if (shopBroadcast) "shop" else "updates"
            // Mark the matching tab unread and surface the broadcast as an
            // in-app banner.
            viewModel._uiState.update {
                    // Each flag is ORed with its old value, so a shop broadcast arriving while
                    // Updates is unread leaves both flags true.
                    it.copy(
                        hasUnreadUpdates = it.hasUnreadUpdates || !shopBroadcast,
                        hasUnreadShop = it.hasUnreadShop || shopBroadcast
                    )
                }
            viewModel.showInAppBanner(
                InAppNotificationBanner(
                    title = topic.labelAr + ": " + newest.title,
                    body = newest.body,
                    targetTab = tab
                )
            )
            LauncherNotificationHelper.notifyBroadcast(
                appContext, newest.id, newest.title, newest.body, type,
                viewModel._uiState.value.notificationsEnabled
            )
        }
    }
}

package com.example.ui

import android.app.Application
import com.example.model.GameUpdate
import com.example.notifications.LauncherNotificationHelper
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class GameUpdateCollector(
    private val viewModel: LauncherViewModel,
    private val appContext: Application
) : FlowCollector<List<GameUpdate>> {
    override suspend fun emit(updates: List<GameUpdate>) {
        // Items with no createdAt rank as epoch zero, so any dated item wins over them.
        val newest = updates.maxByOrNull { it.createdAt ?: Timestamp(0L, 0) }
        val lastSeen = viewModel.prefs.getLastSeenUpdateId()
        // First-open suppression: with no stored ID, seed it with the current
        // newest update so that content which already existed does not
        // trigger a "new update" notification.
        if (lastSeen == null) {
            // An empty first list stores an empty ID, so the next non-blank update does notify.
            viewModel.prefs.setLastSeenUpdateId(newest?.id.orEmpty())
            return
        }
        // Blank IDs never notify and never overwrite the stored ID.
        if (newest != null && newest.id.isNotBlank() && newest.id != lastSeen) {
            // Saved before posting, so a later failure cannot repeat this notification.
            viewModel.prefs.setLastSeenUpdateId(newest.id)
            val title = "تحديث جديد: ${newest.versionTag}"
            val body = newest.title
            // Mark the Updates tab unread, show a clickable in-app banner
            // and post the system notification.
            viewModel._uiState.update {
                    it.copy(
                        hasUnreadUpdates = true
                    )
                }
            viewModel.showInAppBanner(
                InAppNotificationBanner(
                    title = title,
                    body = body,
                    targetTab = HubTab.UPDATES
                )
            )
            LauncherNotificationHelper.notifyGameUpdate(
                appContext, newest.id, title, body,
                viewModel._uiState.value.notificationsEnabled
            )
        }
    }
}

/*
 * Requests the POST_NOTIFICATIONS runtime permission when invoked, but only if notifications are
 * enabled in the UI state, the permission is not yet granted, and the view model still allows a
 * prompt.
 */
package com.example

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import com.example.notifications.LauncherNotificationHelper

internal class NotificationPermissionEffect(
    private val activity: MainActivity,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, *>,
    private val uiState: State<*>
) {
    operator fun invoke() {
        // This runtime permission exists from API 33 on; on older versions the effect does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val currentUiState = activity.currentUiState(uiState)
            if (currentUiState.notificationsEnabled &&
                !LauncherNotificationHelper.hasPermission(activity) &&
                activity.viewModel.shouldPromptNotificationPermission()
            ) {
                activity.viewModel.markNotificationPermissionPrompted()
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}

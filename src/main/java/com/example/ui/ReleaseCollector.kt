package com.example.ui

import android.app.Application
import com.example.model.LauncherRelease
import com.example.notifications.LauncherNotificationHelper
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ReleaseCollector(
    private val viewModel: LauncherViewModel,
    private val appContext: Application
) : FlowCollector<LauncherRelease?> {
    override suspend fun emit(release: LauncherRelease?) {
        // A versionCode of 1 or less counts as no release, the same as null.
        if (release == null || release.versionCode <= 1) {
            // No pending update: clear the release and close the dialog.
            viewModel._uiState.update {
                    it.copy(
                        availableRelease = null,
                        showUpdateDialog = false
                    )
                }
            return
        }
        // Without updatedAt, versionCode is compared as the time: code 42 counts as 42 ms.
        val releaseTimeMs = release.updatedAt?.toDate()?.time ?: release.versionCode.toLong()

        // Decide whether this release should auto-open the dialog.
        // - Mandatory releases always open the dialog.
        // - Optional releases only auto-open if this versionCode hasn't
        //   already been dismissed by the user.
        val alreadyDismissed = !release.mandatory &&
            release.versionCode == viewModel.prefs.dismissedReleaseVersion
        val shouldAutoOpenDialog = !alreadyDismissed

        // Always surface the release; the modal dialog is only
        // auto-opened when not dismissed.
        viewModel._uiState.update {
                it.copy(
                    availableRelease = release,
                    showUpdateDialog = it.showUpdateDialog || shouldAutoOpenDialog
                )
            }

        // Notify only once per release timestamp.
        if (releaseTimeMs > viewModel.prefs.lastNotifiedReleaseTimeMs) {
            // Stored before notifying, so the same timestamp never notifies twice, even if posting
            // throws.
            viewModel.prefs.lastNotifiedReleaseTimeMs = releaseTimeMs
            val title = "تحديث جديد للانشر (${release.versionName})"
            val body = release.title.ifBlank { release.changelog.take(120) }
            LauncherNotificationHelper.notifyLauncherUpdate(
                appContext, title, body,
                viewModel._uiState.value.notificationsEnabled
            )
            if (!shouldAutoOpenDialog) {
                // No modal open — an in-app pill is the softer surface.
                viewModel.showInAppBanner(
                    InAppNotificationBanner(
                        title = title,
                        body = body,
                        opensUpdateDialog = true
                    )
                )
            }
        }
    }
}

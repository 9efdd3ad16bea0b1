package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ApkReleaseUploader
import com.example.data.CommunityRepository
import com.example.data.PickedApkInfo
import com.example.model.LauncherRelease
import com.example.model.NotificationTopic
import com.example.model.UpdateCategory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CommunityViewModel : ViewModel() {

    private val repository = CommunityRepository()

    // Feed Filters & State
    private val _selectedFilter = MutableStateFlow(ShotFilter.ALL)
    private val _searchQuery = MutableStateFlow("")

    // Feedback for the UI (success/error)
    private val _feedback = MutableStateFlow<HubActionFeedback?>(null)

    private val _isBusy = MutableStateFlow(false)

    // APK upload progress (null = not uploading; otherwise a 0..1 fraction).
    private val _apkUploadProgress = MutableStateFlow<Float?>(null)

    /**
     * Admin: upload a locally-selected APK to Firebase Storage, then publish a launcher release pointing at
     * the generated download URL.
     */
    fun uploadAndPublishLauncherApk(
        context: Context,
        apk: PickedApkInfo,
        versionCode: Int,
        versionName: String,
        title: String,
        changelog: String,
        mandatory: Boolean,
        alsoPostToUpdates: Boolean,
        onSuccess: (downloadUrl: String) -> Unit
    ) {
        viewModelScope.launch {
            _isBusy.value = true
            // A small non-zero value makes the UI show an upload in progress before the first
            // progress callback arrives, since null means not uploading.
            _apkUploadProgress.value = 0.01f
            val uploader = ApkReleaseUploader
            val uploadResult = uploader.uploadApkToFirebaseStorage(
                context.applicationContext, apk, versionCode, versionName
            ) { progress ->
                _apkUploadProgress.value = progress
            }
            // Progress is cleared whether the upload succeeded or failed, before publishing
            // starts.
            _apkUploadProgress.value = null
            // On upload failure nothing is published; busy must be reset here because this path
            // returns early.
            uploadResult.exceptionOrNull()?.let {
                _isBusy.value = false
                _feedback.value = HubActionFeedback(it.localizedMessage ?: "فشل رفع ملف APK", true)
                return@launch
            }
            val uploaded = uploadResult.getOrThrow()
            // A blank name falls through to the email, then to "Admin".
            val actor = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            val publishResult = repository.publishLauncherRelease(
                versionCode = versionCode,
                versionName = versionName,
                title = title,
                changelog = changelog,
                downloadUrl = uploaded.downloadUrl,
                apkFileName = uploaded.fileName,
                apkSizeBytes = uploaded.sizeBytes,
                isMandatory = mandatory,
                adminName = actor
            )
            // Optionally also post a game update for the new release.
            if (publishResult.isSuccess && alsoPostToUpdates) {
                val cleanTitle = title.trim()
                val cleanChangelog = changelog.trim()
                // The game update is skipped without any message when the trimmed text is too
                // short. Its result is never checked, so it cannot change the feedback shown.
                if (cleanTitle.length >= 3 && cleanChangelog.length >= 5) {
                    // A blank versionName becomes "v" plus the code, e.g. versionCode 42 gives
                    // "v42". All fields are capped in length.
                    repository.postGameUpdate(
                        title = cleanTitle.take(120),
                        description = cleanChangelog.take(2000),
                        version = versionName.trim().ifBlank { "v$versionCode" }.take(32),
                        category = UpdateCategory.PATCH,
                        isImportant = mandatory,
                        adminName = actor
                    )
                }
            }
            // Busy is cleared only after the optional game update, so the UI stays busy through
            // every network call.
            _isBusy.value = false
            publishResult.onSuccess {
                _feedback.value = HubActionFeedback("تم رفع APK (${ApkReleaseUploader.formatFileSize(uploaded.sizeBytes)}) ونشر التحديث وإشعار الجميع!")
                onSuccess(uploaded.downloadUrl)
            }
            // The APK is already uploaded at this point, so the message says only the publish step
            // failed.
            publishResult.exceptionOrNull()?.let {
                _feedback.value = HubActionFeedback("تم رفع الملف لكن فشل النشر: ${it.localizedMessage ?: "خطأ"}", true)
            }
        }
    }

    /**
     * Admin: re-send an "update available" notification for the given launcher release so all users
     * are reminded to update. Builds the title/body from the release and broadcasts it.
     */
    fun renotifyCurrentRelease(release: LauncherRelease) {
        viewModelScope.launch {
            _isBusy.value = true
            val actor = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            val title = "تحديث اللانشر ${release.versionName}".take(100)
            // The body falls back from the release title to the changelog, then to fixed text, and
            // is capped at 400 characters.
            val body = (release.title.ifBlank { release.changelog }
                .ifBlank { "يتوفر إصدار جديد من اللانشر، يرجى التحديث الآن." }).take(400)
            val result = repository.sendBroadcastNotification(title, body, NotificationTopic.UPDATE, actor)
            _isBusy.value = false
            result.onSuccess { _feedback.value = HubActionFeedback("تم إرسال إشعار تذكير بالتحديث لجميع المستخدمين") }
            result.exceptionOrNull()?.let {
                _feedback.value = HubActionFeedback(it.localizedMessage ?: "فشل إرسال الإشعار", true)
            }
        }
    }

    /** Admin: remove the current launcher release. */
    fun deleteLauncherRelease() {
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.deleteLauncherRelease()
            _isBusy.value = false
            result.onSuccess { _feedback.value = HubActionFeedback("تم حذف تحديث اللانشر الحالي بنجاح") }
            result.exceptionOrNull()?.let {
                _feedback.value = HubActionFeedback(it.localizedMessage ?: "فشل حذف تحديث اللانشر", true)
            }
        }
    }

}

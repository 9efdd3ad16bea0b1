package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CommunityRepository
import com.example.model.UpdateCategory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Actions that run in the view model scope: deleting a command, assigning and
// revoking admins, and publishing a launcher release, each reporting its
// outcome as feedback.
class CommunityViewModel(
    private val repository: CommunityRepository,
    private val currentUserEmail: String?,
    private val currentUserName: String?
) : ViewModel() {

    private val _isBusy = MutableStateFlow(false)

    private val _feedback = MutableStateFlow<HubActionFeedback?>(null)

    /**
     * Permanently removes a remote command
     */
    fun deleteCommand(cmdId: String) {
        viewModelScope.launch {
            val res = repository.deleteCommand(cmdId)
            res.onFailure {
                // A successful delete sets no feedback. The second argument marks the message as
                // an error.
                _feedback.value = HubActionFeedback(it.localizedMessage ?: "فشل حذف الأمر", true)
            }
        }
    }

    /**
     * Grants Admin rights to a user
     */
    fun assignAdmin(adminUid: String, emailOrLabel: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isBusy.value = true
            val res = repository.assignAdmin(adminUid, emailOrLabel)
            // Cleared before the result is handled, so onSuccess runs with busy already false.
            _isBusy.value = false
            res.onSuccess {
                _feedback.value = HubActionFeedback("تم تعيين المشرف بنجاح")
                onSuccess()
            }.onFailure {
                _feedback.value = HubActionFeedback(it.localizedMessage ?: "فشل تعيين المشرف", true)
            }
        }
    }

    /**
     * Revokes Admin rights
     */
    fun revokeAdmin(adminUid: String) {
        viewModelScope.launch {
            val res = repository.revokeAdmin(adminUid)
            res.onSuccess {
                _feedback.value = HubActionFeedback("تمت إزالة صلاحية المشرف")
            }.onFailure {
                _feedback.value = HubActionFeedback(it.localizedMessage ?: "فشل إزالة الصلاحية", true)
            }
        }
    }

    /**
     * Publishes a new launcher release and, optionally, also posts the same release
     * to the game updates feed.
     */
    fun publishLauncherRelease(
        versionCode: Int,
        versionName: String,
        title: String,
        changelog: String,
        downloadUrl: String?,
        fileName: String?,
        fileSizeBytes: Long?,
        mandatory: Boolean,
        alsoPostToUpdates: Boolean,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isBusy.value = true
            // Falls back to the email when the name is null or blank, then to "Admin". The email
            // itself is not checked for blank.
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            val res = repository.publishLauncherRelease(
                versionCode = versionCode,
                versionName = versionName,
                title = title,
                changelog = changelog,
                downloadUrl = downloadUrl,
                fileName = fileName,
                fileSizeBytes = fileSizeBytes,
                mandatory = mandatory,
                adminName = adminName
            )
            // The updates-feed post runs only after the release succeeds. Its own result is not
            // read, so the feedback below reflects only the release.
            if (res.isSuccess && alsoPostToUpdates) {
                val cleanTitle = title.trim()
                val cleanMsg = changelog.trim()
                // Measured after trimming. If the title is under 3 characters or the changelog
                // under 5, the feed post is skipped with no feedback.
                if (cleanTitle.length >= 3 && cleanMsg.length >= 5) {
                    // Fields are cut to 120, 2000 and 32 characters. A blank versionName becomes
                    // "v" plus the code, so versionCode 42 gives "v42".
                    repository.postGameUpdate(
                        title = cleanTitle.take(120),
                        message = cleanMsg.take(2000),
                        version = versionName.trim().ifBlank { "v$versionCode" }.take(32),
                        category = UpdateCategory.PATCH,
                        isMandatory = mandatory,
                        adminName = adminName
                    )
                }
            }
            // Cleared only after both repository calls finish, so the busy state covers the
            // optional feed post too.
            _isBusy.value = false
            res.onSuccess {
                _feedback.value = HubActionFeedback("تم نشر تحديث اللانشر (${versionName}) وإشعار جميع المستخدمين")
                onSuccess()
            }.onFailure {
                _feedback.value = HubActionFeedback(it.localizedMessage ?: "فشل نشر تحديث اللانشر", true)
            }
        }
    }

}

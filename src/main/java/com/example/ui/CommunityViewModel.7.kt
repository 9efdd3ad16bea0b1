package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CommunityRepository
import com.example.model.NotificationTopic
import com.example.model.VideoPlatform
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CommunityViewModel : ViewModel() {
    private val repository = CommunityRepository()

    /**
     * Read once when the ViewModel is created, so a later sign-in or sign-out is not reflected in
     * the admin name sent with actions.
     */
    val currentUserEmail = FirebaseAuth.getInstance().currentUser?.email
    val currentUserName = FirebaseAuth.getInstance().currentUser?.displayName

    private val _isBusy = MutableStateFlow(false)

    /**
     * Holds only the latest message, so a newer action overwrites any unread feedback.
     */
    private val _feedback = MutableStateFlow<HubActionFeedback?>(null)

    //إرسال إشعار بث جماعي لكل المستخدمين
    fun sendBroadcastNotification(
        title: String,
        body: String,
        topic: NotificationTopic,
        onSuccess: () -> Unit
    ) {
        // Runs in viewModelScope, so if the ViewModel is cleared mid-request, neither feedback nor
        // onSuccess is delivered.
        viewModelScope.launch {
            _isBusy.value = true
            // A blank display name falls back to the email, then to "Admin". For example, a
            // display name of "" with a null email gives "Admin".
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            val result = repository.sendBroadcastNotification(title, body, topic, adminName)
            // Busy is cleared before the result is inspected, so it resets on both success and
            // failure.
            _isBusy.value = false
            result.onSuccess {
                _feedback.value = HubActionFeedback(message = "تم إرسال الإشعار لجميع المستخدمين")
                onSuccess()
            }.onFailure { e ->
                _feedback.value = HubActionFeedback(message = e.localizedMessage ?: "فشل إرسال الإشعار", isError = true)
            }
        }
    }

    fun deleteBroadcastNotification(notifId: String) {
        viewModelScope.launch {
            // Unlike the other actions, this does not toggle busy and reports only failures.
            repository.deleteBroadcastNotification(notifId)
                .onFailure { e ->
                    _feedback.value = HubActionFeedback(message = e.localizedMessage ?: "فشل حذف الإشعار", isError = true)
                }
        }
    }

    //حفظ روابط منصات التواصل الاجتماعي في صفحة "من نحن"
    fun saveAboutConfig(
        bio: String,
        instagramUrl: String,
        discordUrl: String,
        youtubeUrl: String,
        tiktokUrl: String,
        websiteUrl: String,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isBusy.value = true
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            val result = repository.saveAboutConfig(bio, instagramUrl, discordUrl, youtubeUrl, tiktokUrl, websiteUrl, adminName)
            _isBusy.value = false
            result.onSuccess {
                _feedback.value = HubActionFeedback(message = "تم حفظ روابط ومنصات 'من نحن' بنجاح")
                onSuccess()
            }.onFailure { e ->
                _feedback.value = HubActionFeedback(message = e.localizedMessage ?: "فشل حفظ الروابط", isError = true)
            }
        }
    }

    //إضافة فيديو جديد
    fun addCommunityVideo(
        title: String,
        url: String,
        platform: VideoPlatform,
        description: String,
        featured: Boolean,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isBusy.value = true
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            val result = repository.addCommunityVideo(title, url, platform, description, featured, adminName)
            _isBusy.value = false
            result.onSuccess {
                _feedback.value = HubActionFeedback(message = "تمت إضافة الفيديو بنجاح")
                onSuccess()
            }.onFailure { e ->
                _feedback.value = HubActionFeedback(message = e.localizedMessage ?: "فشل إضافة الفيديو", isError = true)
            }
        }
    }

    //تعديل بيانات فيديو قائم مسبقاً
    fun editCommunityVideo(
        videoId: String,
        title: String,
        url: String,
        platform: VideoPlatform,
        description: String,
        featured: Boolean,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isBusy.value = true
            // No admin name is passed here, unlike when a video is added.
            val result = repository.updateCommunityVideo(videoId, title, url, platform, description, featured)
            _isBusy.value = false
            result.onSuccess {
                _feedback.value = HubActionFeedback(message = "تم تحديث رابط الفيديو بنجاح")
                onSuccess()
            }.onFailure { e ->
                _feedback.value = HubActionFeedback(message = e.localizedMessage ?: "فشل تحديث الفيديو", isError = true)
            }
        }
    }
}

package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CommunityRepository
import com.example.model.BanTargetType
import com.example.model.ModerationBan
import com.example.model.ReconnectScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Every action runs in viewModelScope, so work still in flight is cancelled when this ViewModel is
 * cleared.
 */
class CommunityViewModel(
    val repository: CommunityRepository = CommunityRepository(),
    val currentUserEmail: String? = null,
    val currentUserName: String? = null
) : ViewModel() {

    // Feedback / status
    val _isBusy = MutableStateFlow(false)

    /**
     * Failure paths pass true as the second argument and success paths omit it. A failure with no
     * localized message falls back to the fixed Arabic text.
     */
    val _feedback = MutableStateFlow<HubActionFeedback?>(null)

    fun deleteOrder(orderId: String) {
        viewModelScope.launch {
            repository.deleteD17Order(orderId)
                .onSuccess { _feedback.value = HubActionFeedback("تم حذف الطلب") }
                .onFailure { e ->
                    _feedback.value = HubActionFeedback(
                        e.localizedMessage ?: "فشل حذف الطلب",
                        true
                    )
                }
        }
    }

    fun banTarget(targetName: String, targetType: BanTargetType, reason: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isBusy.value = true
            // Non-blank display name first, then e-mail, then a generic label.
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            // The busy flag is cleared before the result is inspected, so both the feedback and
            // onSuccess run with _isBusy already false.
            repository.banTarget(targetName, targetType, reason, adminName).also {
                _isBusy.value = false
                it.onSuccess {
                    _feedback.value = HubActionFeedback("تم حظر $targetName بنجاح")
                    // The caller's callback runs only on success, after the feedback is set.
                    onSuccess()
                }.onFailure { e ->
                    _feedback.value = HubActionFeedback(
                        e.localizedMessage ?: "فشل تنفيذ الحظر",
                        true
                    )
                }
            }
        }
    }

    fun toggleBanActive(ban: ModerationBan) {
        // The result is discarded and the busy flag is untouched, so neither success nor failure
        // produces feedback.
        viewModelScope.launch { repository.toggleBanActive(ban) }
    }

    fun deleteBan(banId: String) {
        viewModelScope.launch {
            // Only failures report feedback; a successful delete is silent.
            repository.deleteBan(banId).onFailure { e ->
                _feedback.value = HubActionFeedback(e.localizedMessage ?: "فشل حذف السجل", true)
            }
        }
    }

    fun issueForceReconnect(scope: ReconnectScope, targetUsername: String?, reason: String) {
        viewModelScope.launch {
            _isBusy.value = true
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            repository.issueForceReconnect(scope, targetUsername, reason, adminName).also {
                _isBusy.value = false
                it.onSuccess {
                    _feedback.value = HubActionFeedback("تم إرسال أمر إعادة الاتصال: ${scope.labelAr}")
                }.onFailure { e ->
                    _feedback.value = HubActionFeedback(e.localizedMessage ?: "فشل إرسال أمر إعادة الاتصال", true)
                }
            }
        }
    }

    /** طرد / كيك — يسحب المستخدم من جلسته عبر أمر المراقبة، بدون حظر دائم. */
    fun issueKick(scope: ReconnectScope, targetUsername: String?, reason: String) {
        viewModelScope.launch {
            _isBusy.value = true
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            repository.issueKick(scope, targetUsername, reason, adminName).also {
                _isBusy.value = false
                it.onSuccess {
                    // The name is appended only for PLAYER scope and only when it is non-blank
                    // after trimming, e.g. "  bob " becomes " (bob)".
                    val target = targetUsername?.trim()?.takeIf { t -> t.isNotEmpty() && scope == ReconnectScope.PLAYER }
                    _feedback.value = HubActionFeedback(
                        "تم إرسال أمر الطرد: ${scope.labelAr}" + (target?.let { " ($it)" } ?: "")
                    )
                }.onFailure { e ->
                    _feedback.value = HubActionFeedback(e.localizedMessage ?: "فشل إرسال أمر الطرد", true)
                }
            }
        }
    }

}

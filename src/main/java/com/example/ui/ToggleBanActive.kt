/*
 * Flips a ban's active flag through the repository and posts the outcome as view-model feedback.
 */
package com.example.ui

import com.example.model.ModerationBan

suspend fun toggleBanActive(viewModel: CommunityViewModel, ban: ModerationBan) {
    val targetActive = !ban.active
    // Re-activating keeps the stored reason; lifting the ban replaces it with a fixed message.
    val reason = if (targetActive) ban.reason else "تم فك الحظر من الإدارة"
    viewModel.repository.setBanActive(ban.id, targetActive, reason)
        .onSuccess {
            viewModel._feedback.value = HubActionFeedback(
                if (targetActive) "تم تفعيل الحظر" else "تم فك الحظر عن ${ban.targetName}"
            )
        }
        .onFailure {
            // Uses a fixed fallback text when localizedMessage is null.
            viewModel._feedback.value = HubActionFeedback(it.localizedMessage ?: "فشل تحديث حالة الحظر", isError = true)
        }
}

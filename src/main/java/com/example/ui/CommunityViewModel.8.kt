package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CommunityRepository
import com.example.model.RosterAccent
import com.example.model.RosterDivision
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

data class QuizOptionInput(
    val textAr: String,
    val textEn: String,
    val isCorrect: Boolean
)

data class VideoInput(
    val id: String = "",
    val titleAr: String = "",
    val titleEn: String = "",
    val descAr: String = "",
    val descEn: String = "",
    val videoUrl: String = "",
    val knowledgeXp: Int = 50
)

data class GalaxyVaultLevel(
    val id: String,
    val titleArabic: String,
    val titleEnglish: String,
    val description: String,
    val isUnlocked: Boolean,
    val isCompleted: Boolean,
    val requiredRank: String
)

data class QuizStat(
    val quizId: String,
    val quizTitle: String,
    val playersCount: Int,
    val averageScore: Double,
    val completionRate: Double
)

data class QuestionStat(
    val questionText: String,
    val correctCount: Int,
    val wrongCount: Int,
    val successRate: Double
)

data class DisplayComment(
    val id: String,
    val userName: String,
    val adminName: String,
    val text: String,
    val createdAt: Long
)

data class DisplayVideo(
    val id: String,
    val titleAr: String,
    val titleEn: String,
    val descAr: String,
    val descEn: String,
    val videoUrl: String,
    val knowledgeXp: Int,
    val isCompleted: Boolean,
    val isCurrent: Boolean,
    val iconEmoji: String,
    val comments: List<DisplayComment>
)

data class DisplayQuizOption(
    val textAr: String,
    val textEn: String,
    val isCorrect: Boolean
)

data class DisplayQuestion(
    val questionAr: String,
    val questionEn: String,
    val options: List<DisplayQuizOption>,
    val explanationAr: String,
    val explanationEn: String,
    val patternUri: String,
    val patternBase64: String
)

data class DisplayQuiz(
    val id: String,
    val titleAr: String,
    val titleEn: String,
    val descAr: String,
    val descEn: String,
    val xpReward: Int,
    val isCompleted: Boolean,
    val isCurrent: Boolean,
    val questions: List<DisplayQuestion>
)

data class DisplayLevel(
    val id: String,
    val titleAr: String,
    val titleEn: String,
    val descAr: String,
    val descEn: String,
    val isUnlocked: Boolean,
    val isCompleted: Boolean,
    val requiredRank: String,
    val iconEmoji: String,
    val themeColorHex: String,
    val videos: List<DisplayVideo>,
    val quizzes: List<DisplayQuiz>
)

data class PlanetProgress(
    val completedLevels: Int,
    val totalLevels: Int,
    val progressPct: Float,
    val currentCaptainRank: String,
    val customCaptainName: String?,
    val unlockedAnomalies: Set<String>
)

data class HubActionFeedback(
    val message: String,
    val isError: Boolean = false
)

/**
 * Either user field may be null. They are read only to build the admin name sent with roster
 * changes.
 */
class CommunityViewModel(
    private val repository: CommunityRepository,
    private val currentUserEmail: String?,
    private val currentUserName: String?
) : ViewModel() {
    companion object

    // Walks the cause chain down to the innermost throwable.
    private fun unwrapFirestoreException(throwable: Throwable?): Throwable? {
        // A null throwable gives an empty sequence, so this returns null. A throwable with no
        // cause returns itself.
        return generateSequence(throwable) { it.cause }.lastOrNull()
    }

    // Null means there is nothing to show. Each action replaces the previous feedback rather than
    // queueing it.
    private val _feedback = MutableStateFlow<HubActionFeedback?>(null)

    private val _isBusy = MutableStateFlow(false)

    // Does not touch the busy flag, unlike the roster actions.
    fun deleteCommunityVideo(videoId: String) {
        viewModelScope.launch {
            repository.deleteCommunityVideo(videoId)
                .onSuccess {
                    _feedback.value = HubActionFeedback("تم حذف الفيديو")
                }
                .onFailure { e ->
                    _feedback.value = HubActionFeedback(e.localizedMessage ?: "فشل حذف الفيديو", true)
                }
        }
    }

    // --- Staff roster ---
    fun saveRosterMember(
        existingId: String?,
        name: String,
        division: RosterDivision,
        rankBadge: String,
        roleAr: String,
        callsign: String,
        bio: String,
        accent: RosterAccent,
        sortOrder: Int,
        photoBase64: String?,
        photoUrl: String,
        discordTag: String,
        discordUrl: String,
        instagramUrl: String,
        youtubeUrl: String,
        tiktokUrl: String,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isBusy.value = true
            // A blank user name falls through to the email, and a null email then gives "Admin".
            // An empty email is not checked, so it is used as is. For example, name "  " with
            // email null gives "Admin".
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            repository.saveRosterMember(
                existingId = existingId,
                name = name,
                division = division,
                rankBadge = rankBadge,
                roleAr = roleAr,
                callsign = callsign,
                bio = bio,
                accent = accent,
                sortOrder = sortOrder,
                photoBase64 = photoBase64,
                photoUrl = photoUrl,
                discordTag = discordTag,
                discordUrl = discordUrl,
                instagramUrl = instagramUrl,
                youtubeUrl = youtubeUrl,
                tiktokUrl = tiktokUrl,
                adminName = adminName
            ).onSuccess {
                // Cleared in both branches, so the busy state ends whichever way the result goes.
                _isBusy.value = false
                _feedback.value = HubActionFeedback(
                    if (existingId != null) "تم تحديث بروفايل العضو بنجاح" else "تمت إضافة العضو للفريق بنجاح"
                )
                // Runs only after the busy flag is cleared and the feedback is set, and never on
                // failure. The caller can rely on the save having succeeded.
                onSuccess()
            }.onFailure { e ->
                _isBusy.value = false
                // The Arabic fallback is used only when the exception has no localized message.
                _feedback.value = HubActionFeedback(e.localizedMessage ?: "فشل حفظ البروفايل", true)
            }
        }
    }

    fun deleteRosterMember(memberId: String) {
        viewModelScope.launch {
            _isBusy.value = true
            // Same fallback as in saveRosterMember, so both save and delete record the same admin
            // name.
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            repository.deleteRosterMember(memberId, adminName)
                .onSuccess {
                    _isBusy.value = false
                    _feedback.value = HubActionFeedback("تم حذف البروفايل من الفريق")
                }
                .onFailure { e ->
                    _isBusy.value = false
                    _feedback.value = HubActionFeedback(e.localizedMessage ?: "فشل حذف البروفايل", true)
                }
        }
    }
}

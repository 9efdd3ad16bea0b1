/*
 * Exposes the hub's repository streams to the UI as StateFlows and turns user and admin actions
 * into suspending repository calls. Each stream goes through safeState, so a failing source is
 * logged and replaced by its empty or default value. Most actions go through runAction, which sets
 * the shared busy flag around the call and turns the returned Result into a HubActionFeedback.
 * Check-in and code redemption repeat that pattern inline because their success text needs the
 * returned data. Admin writes pass displayName as the actor, while player-facing actions choose a
 * name from the profile callsign, a caller fallback or displayName.
 */
package com.example.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ExtendedHubRepository
import com.example.model.Clan
import com.example.model.CommunityEvent
import com.example.model.CommunityPoll
import com.example.model.LauncherConfig
import com.example.model.PromoCode
import com.example.model.ReportCategory
import com.example.model.ReportStatus
import com.example.model.StaffAccountRecord
import com.example.model.StaffRole
import com.example.model.UserProfile
import com.example.model.WarningSeverity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ExtendedHubViewModel(
    private val repo: ExtendedHubRepository,
    private val currentUserId: String,
    private val isAdminFlag: Boolean,
    private val displayName: String,
) : ViewModel() {
    // On a failing source flow, log the error and fall back to the initial value.
    private fun <T> Flow<T>.safeState(initial: T, label: String): StateFlow<T> = catch { e ->
        if (e is CancellationException) throw e
        Log.w("ExtendedHubViewModel", "Error observing $label", e)
        emit(initial)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), initial)

    /**
     * Each stream below is built once when the view model is created. isAdminFlag and
     * currentUserId are passed to the repository, which decides what that stream contains for
     * them.
     */
    val config: StateFlow<LauncherConfig> = repo.observeLauncherConfig().safeState(LauncherConfig(), "config")
    val events: StateFlow<List<CommunityEvent>> = repo.observeEvents().safeState(emptyList(), "events")
    val promoCodes: StateFlow<List<PromoCode>> = repo.observePromoCodes(isAdminFlag).safeState(emptyList(), "promos")
    val myClaims = repo.observeMyClaims(currentUserId).safeState(emptyList(), "claims")
    val polls: StateFlow<List<CommunityPoll>> = repo.observePolls().safeState(emptyList(), "polls")
    val pollVotes = repo.observePollVotes().safeState(emptyList(), "poll_votes")
    val reports = repo.observeReports(currentUserId, isAdminFlag).safeState(emptyList(), "reports")
    val warnings = repo.observeWarnings().safeState(emptyList(), "warnings")
    val auditLogs = repo.observeAuditLogs(isAdminFlag).safeState(emptyList(), "audit_logs")
    val leaderboard: StateFlow<List<UserProfile>> = repo.observeLeaderboard().safeState(emptyList(), "leaderboard")
    /**
     * This stays null until the stream has emitted while subscribed. The name-picking actions
     * below then fall back past the callsign.
     */
    val myProfile: StateFlow<UserProfile?> = repo.observeMyProfile(currentUserId).safeState(null, "my_profile")
    val clans: StateFlow<List<Clan>> = repo.observeClans().safeState(emptyList(), "clans")
    val lobbyMessages = repo.observeLobbyMessages().safeState(emptyList(), "lobby_messages")
    val staffAccounts: StateFlow<List<StaffAccountRecord>> = repo.observeStaffAccounts().safeState(emptyList(), "staff_accounts")

    /**
     * One flag is shared by every action, so the UI sees a single busy state rather than one per
     * operation.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _feedback = MutableStateFlow<HubActionFeedback?>(null)
    /**
     * A message stays here until clearFeedback runs or another action replaces it.
     */
    val feedback: StateFlow<HubActionFeedback?> = _feedback.asStateFlow()

    fun clearFeedback() {
        _feedback.value = null
    }

    /**
     * block must report failure through its Result. onDone runs only on success and after busy is
     * cleared. A null successMsg gives no success message, but a failure still shows an error.
     */
    private fun runAction(successMsg: String? = null, onDone: (() -> Unit)? = null, block: suspend () -> Result<*>) {
        viewModelScope.launch {
            _busy.value = true
            val res = block()
            _busy.value = false
            if (res.isSuccess) {
                if (successMsg != null) {
                    _feedback.value = HubActionFeedback(successMsg, false)
                }
                onDone?.invoke()
            }
            // A failure whose exception has no message falls back to a fixed generic error text.
            res.exceptionOrNull()?.let { e ->
                _feedback.value = HubActionFeedback(e.message ?: "حدث خطأ غير متوقع.", true)
            }
        }
    }

    fun saveConfig(cfg: LauncherConfig) = runAction("تم حفظ إعدادات اللانشر عن بُعد ✓") {
        repo.saveLauncherConfig(cfg, displayName)
    }

    fun saveEvent(eventId: String?, title: String, description: String, reward: String, startsAtMillis: Long, endsAtMillis: Long, active: Boolean, onDone: () -> Unit) = runAction(
        if (eventId == null) "تمت جدولة الفعالية ✓" else "تم تحديث الفعالية ✓",
        onDone
    ) {
        repo.saveEvent(eventId, title, description, reward, startsAtMillis, endsAtMillis, active, displayName)
    }

    fun deleteEvent(event: CommunityEvent) = runAction("تم حذف الفعالية") {
        repo.deleteEvent(event.id, event.title, displayName)
    }

    fun createPromoCode(code: String, rewardLabel: String, xpBonus: Int, maxUses: Int, onDone: () -> Unit) = runAction("تم إنشاء كود الهدية ✓", onDone) {
        repo.createPromoCode(code, rewardLabel, xpBonus, maxUses, displayName)
    }

    /**
     * The message is chosen from the state before the toggle. For example, an active code sends
     * active=false and shows the stop message.
     */
    fun togglePromoCode(promo: PromoCode) = runAction(if (!promo.active) "تم تفعيل الكود" else "تم إيقاف الكود") {
        repo.togglePromoCode(promo.id, !promo.active, displayName)
    }

    fun deletePromoCode(promo: PromoCode) = runAction("تم حذف الكود") {
        repo.deletePromoCode(promo.id, displayName)
    }

    fun createPoll(question: String, options: List<String>, onDone: () -> Unit) = runAction("تم نشر التصويت للمجتمع ✓", onDone) {
        repo.createPoll(question, options, displayName)
    }

    /**
     * Same inversion as togglePromoCode: poll.open=true requests closing and shows the close text.
     */
    fun togglePollOpen(poll: CommunityPoll) = runAction(if (!poll.open) "تم فتح التصويت" else "تم إغلاق التصويت") {
        repo.togglePollOpen(poll.id, !poll.open, displayName)
    }

    fun deletePoll(poll: CommunityPoll) = runAction("تم حذف التصويت") {
        repo.deletePoll(poll.id, displayName)
    }

    fun updateReportStatus(reportId: String, status: ReportStatus, note: String?) = runAction("تم تحديث حالة البلاغ: ${status.labelAr}") {
        repo.updateReportStatus(reportId, status, note, displayName)
    }

    fun deleteReport(reportId: String) = runAction("تم حذف البلاغ") {
        repo.deleteReport(reportId, displayName)
    }

    fun issueWarning(targetName: String, reason: String, severity: WarningSeverity, onDone: () -> Unit) = runAction("تم إرسال التحذير للاعب ✓", onDone) {
        repo.issueWarning(targetName, reason, severity, displayName)
    }

    fun deleteWarning(warningId: String) = runAction("تم حذف التحذير") {
        repo.deleteWarning(warningId, displayName)
    }

    /**
     * The verified flag is inverted the same way, and the message follows the current value.
     */
    fun toggleClanVerified(clan: Clan) = runAction(if (!clan.verified) "تم توثيق الكلان ✓" else "تم إلغاء توثيق الكلان") {
        repo.toggleClanVerified(clan.id, !clan.verified, displayName)
    }

    /**
     * For non-admins this silently does nothing. For admins it does not touch busy or feedback,
     * and the repository result is not checked.
     */
    fun recordExternalAudit(action: String, target: String, details: String) {
        if (!isAdminFlag) return
        viewModelScope.launch {
            repo.recordAudit(displayName, action, target, details)
        }
    }

    /**
     * The message shows role.raw in upper case next to the target username.
     */
    fun assignStaffRole(username: String, role: StaffRole, note: String?, onDone: () -> Unit) = runAction("تم تعيين رتبة ${role.raw.uppercase()} لـ $username ✓", onDone) {
        repo.assignStaffAccountRole(username, role, note, displayName)
    }

    fun removeStaffRole(record: StaffAccountRecord) = runAction("تمت إزالة رتبة ${record.username}") {
        repo.removeStaffAccountRole(record, displayName)
    }

    fun checkInDaily(fallbackName: String) {
        viewModelScope.launch {
            _busy.value = true
            // Unlike the other actions, this skips the profile callsign. A blank fallbackName
            // means displayName is sent.
            val name = fallbackName.ifBlank { displayName }
            val res = repo.performDailyCheckIn(name)
            _busy.value = false
            if (res.isSuccess) {
                // The success value is a pair read as streak days and XP gained, and both are
                // shown in the message.
                val (streak, xp) = res.getOrThrow()
                _feedback.value = HubActionFeedback("تم تسجيل الحضور! 🔥 سلسلة $streak يوم (+$xp XP)", false)
            }
            res.exceptionOrNull()?.let { e ->
                _feedback.value = HubActionFeedback(e.message ?: "تعذر تسجيل الحضور.", true)
            }
        }
    }

    fun redeemCode(rawCode: String, fallbackName: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            // The name is the first non-blank of callsign and fallbackName, otherwise displayName.
            // For example, a null profile and a blank fallback give displayName.
            val name = myProfile.value?.callsign?.takeIf { it.isNotBlank() } ?: fallbackName.takeIf { it.isNotBlank() } ?: displayName
            val res = repo.redeemPromoCode(rawCode, name)
            _busy.value = false
            if (res.isSuccess) {
                val promo = res.getOrThrow()
                _feedback.value = HubActionFeedback("مبروك! تم استلام: ${promo.rewardLabel} (+${promo.xpBonus} XP)", false)
                // onDone runs only after a successful redemption and after busy has already been
                // reset.
                onDone()
            }
            res.exceptionOrNull()?.let { e ->
                _feedback.value = HubActionFeedback(e.message ?: "الكود غير صالح.", true)
            }
        }
    }

    fun voteOnPoll(pollId: String, optionIndex: Int) = runAction("تم تسجيل صوتك ✓") {
        repo.voteOnPoll(pollId, optionIndex)
    }

    fun saveSurvivorProfile(callsign: String, clanTag: String, onDone: () -> Unit) = runAction("تم حفظ بطاقة الناجي ✓", onDone) {
        repo.saveProfile(callsign, clanTag)
    }

    fun createClan(name: String, tag: String, description: String, memberCount: Int, recruiting: Boolean, discordUrl: String?, fallbackLeader: String, onDone: () -> Unit) = runAction("تم إنشاء الكلان بنجاح ✓", onDone) {
        // The leader name is resolved when the block runs, not when createClan is called, so it
        // uses the profile value current at that moment.
        val leaderName = myProfile.value?.callsign?.takeIf { it.isNotBlank() } ?: fallbackLeader.takeIf { it.isNotBlank() } ?: displayName
        repo.createClan(name, tag, description, leaderName, memberCount, recruiting, discordUrl)
    }

    fun deleteClan(clan: Clan) = runAction("تم حذف الكلان") {
        // isAdminFlag is passed through, so the repository decides whether this user may delete
        // this clan.
        repo.deleteClan(clan.id, clan.name, isAdminFlag, displayName)
    }

    /**
     * No success message is shown for chat, so a sent message only triggers onDone. Errors still
     * show feedback.
     */
    fun sendLobbyMessage(text: String, fallbackName: String, onDone: () -> Unit) = runAction(null, onDone) {
        val profile = myProfile.value
        val name = profile?.callsign?.takeIf { it.isNotBlank() } ?: fallbackName.takeIf { it.isNotBlank() } ?: displayName
        // The clan tag may be null when there is no profile or no tag, and it is sent as is.
        val tag = profile?.clanTag
        repo.sendLobbyMessage(name, tag, text, isAdminFlag)
    }

    fun deleteLobbyMessage(msgId: String) = runAction("تم حذف الرسالة") {
        repo.deleteLobbyMessage(msgId)
    }

    fun submitReport(category: ReportCategory, targetName: String?, description: String, fallbackName: String, onDone: () -> Unit) = runAction(
        "تم إرسال البلاغ للإدارة بنجاح ✓",
        onDone,
    ) {
        // The reporter name uses the same callsign, fallback and displayName order as redeemCode.
        val name = myProfile.value?.callsign?.takeIf { it.isNotBlank() } ?: fallbackName.takeIf { it.isNotBlank() } ?: displayName
        repo.submitReport(name, category, targetName, description)
    }

    companion object
}

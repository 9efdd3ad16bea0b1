package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CommunityRepository
import com.example.model.ShopCategory
import com.example.model.UpdateCategory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Holds the state flows the community screen observes, along with the actions that post, pin,
// edit, delete and add community content and report the outcome.
class CommunityViewModel(
    private val repository: CommunityRepository,
    private val currentUserEmail: String?,
    private val currentUserName: String?,
    val isAdmin: StateFlow<Boolean>
) : ViewModel() {

    // ── Updates ──────────────────────────────────────────────────────────────

    val updatesState: StateFlow<ListResult<GameUpdateRecord>> =
        repository.updatesFlow()
            .map<List<GameUpdateRecord>, ListResult<GameUpdateRecord>> { ListResult.Ready(it) }
            .catch { e ->
                emit(
                    ListResult.Error(
                        e.localizedMessage ?: "تعذر تحميل التحديثات. تأكد من إعداد قاعدة بيانات Supabase."
                    )
                )
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListResult.Loading)

    // ── Shop items ───────────────────────────────────────────────────────────

    val shopItemsState: StateFlow<ListResult<ShopItemRecord>> =
        repository.shopItemsFlow()
            .map<List<ShopItemRecord>, ListResult<ShopItemRecord>> { ListResult.Ready(it) }
            .catch { e ->
                emit(
                    ListResult.Error(
                        e.localizedMessage ?: "تعذر تحميل متجر D17."
                    )
                )
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListResult.Loading)

    // ── About page ───────────────────────────────────────────────────────────

    val aboutConfigState: StateFlow<ListResult<AboutConfigRecord?>> =
        repository.aboutConfigFlow()
            .map<AboutConfigRecord?, ListResult<AboutConfigRecord?>> { ListResult.Ready(it) }
            .catch { e ->
                emit(ListResult.Error(e.localizedMessage ?: "تعذر تحميل الصفحة التعريفية."))
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListResult.Loading)

    // ── Videos ───────────────────────────────────────────────────────────────

    val videosState: StateFlow<ListResult<ShowcaseVideoRecord>> =
        repository.videosFlow()
            .map<List<ShowcaseVideoRecord>, ListResult<ShowcaseVideoRecord>> { ListResult.Ready(it) }
            .catch { emit(ListResult.Error(it.localizedMessage ?: "تعذر تحميل مكتبة الفيديو.")) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListResult.Loading)

    // ── Crew: members roster ─────────────────────────────────────────────────

    val rosterMembersState: StateFlow<ListResult<RosterMemberRecord>> =
        repository.rosterMembersFlow()
            .map<List<RosterMemberRecord>, ListResult<RosterMemberRecord>> { ListResult.Ready(it) }
            .catch { emit(ListResult.Error(it.localizedMessage ?: "تعذر تحميل قائمة الطاقم.")) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListResult.Loading)

    // ── Shop orders + bans + commands + presence ─────────────────────────────

    val ordersState: StateFlow<ListResult<ShopOrderRecord>> =
        repository.ordersFlow()
            .map<List<ShopOrderRecord>, ListResult<ShopOrderRecord>> { ListResult.Ready(it) }
            .catch { emit(ListResult.Error(it.localizedMessage ?: "تعذر تحميل الطلبات.")) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListResult.Loading)

    /**
     * Each list follows the same pattern. It starts as Loading and, through
     * WhileSubscribed(5_000), keeps collecting for 5 seconds after the last observer leaves, so a
     * quick resubscribe does not restart the query. Once catch emits Error, that upstream is
     * finished and the state stays Error until collection restarts.
     */
    val bansState: StateFlow<ListResult<BanRecord>> =
        repository.bansFlow()
            .map<List<BanRecord>, ListResult<BanRecord>> { ListResult.Ready(it) }
            .catch { emit(ListResult.Error(it.localizedMessage ?: "تعذر تحميل قائمة الحظر.")) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListResult.Loading)

    val commandsState: StateFlow<ListResult<CommandRecord>> =
        repository.commandsFlow()
            .map<List<CommandRecord>, ListResult<CommandRecord>> { ListResult.Ready(it) }
            .catch { emit(ListResult.Error(it.localizedMessage ?: "تعذر تحميل أوامر الرسالة.")) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListResult.Loading)

    val presenceState: StateFlow<ListResult<PresenceRecord>> =
        repository.presenceFlow()
            .map<List<PresenceRecord>, ListResult<PresenceRecord>> { ListResult.Ready(it) }
            .catch { emit(ListResult.Error(it.localizedMessage ?: "تعذر تحميل الحضور.")) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListResult.Loading)
    val adminsListState: StateFlow<ListResult<RosterMemberRecord>> =
        repository.adminsFlow()
            .map<List<RosterMemberRecord>, ListResult<RosterMemberRecord>> { ListResult.Ready(it) }
            .catch { emit(ListResult.Error(it.localizedMessage ?: "تعذر تحميل المشرفين.")) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListResult.Loading)

    /**
     * The flow may yield null, so Ready(null) means the load finished with no release record. This
     * is distinct from Loading.
     */
    val launcherReleaseState: StateFlow<ListResult<LauncherReleaseRecord?>> =
        repository.launcherReleaseFlow()
            .map<LauncherReleaseRecord?, ListResult<LauncherReleaseRecord?>> { ListResult.Ready(it) }
            .catch { emit(ListResult.Error(it.localizedMessage ?: "تعذر تحميل إصدار اللانشر.")) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListResult.Loading)

    val broadcastsState: StateFlow<ListResult<LauncherBroadcastRecord>> =
        repository.broadcastsFlow()
            .map<List<LauncherBroadcastRecord>, ListResult<LauncherBroadcastRecord>> { ListResult.Ready(it) }
            .catch { emit(ListResult.Error(it.localizedMessage ?: "تعذر تحميل الإعلانات.")) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListResult.Loading)

    val canManageTeam: Boolean = false


    // ── Busy / feedback state ────────────────────────────────────────────────

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy

    /** Progress of the current APK upload. */
    val apkUploadProgress: StateFlow<Float> = MutableStateFlow(0f)

    /**
     * There is a single feedback slot, so a newer message replaces one the screen has not shown
     * yet. The screen calls clearFeedback once it has displayed a message.
     */
    private val _feedback = MutableStateFlow<HubActionFeedback?>(null)
    val feedback: StateFlow<HubActionFeedback?> = _feedback

    fun clearFeedback() { _feedback.value = null }

    /**
     * This lets the UI route its own errors through the same feedback channel as the repository
     * failures below.
     */
    fun reportError(message: String) {
        _feedback.value = HubActionFeedback(message, isError = true)
    }

    // ── Admin actions ────────────────────────────────────────────────────────

    fun postGameUpdate(
        title: String,
        message: String,
        versionTag: String,
        category: UpdateCategory,
        pinned: Boolean,
        onSuccess: () -> Unit
    ) {
        // The work runs in viewModelScope and is cancelled if the ViewModel is cleared before the
        // repository call returns.
        viewModelScope.launch {
            _isBusy.value = true
            // The publisher is the user name when it is not blank, otherwise the email, otherwise
            // "Admin". A blank email is not skipped and is sent as it is.
            val publisher = currentUserName?.takeIf { it.isNotBlank() }
                ?: currentUserEmail
                ?: "Admin"
            val result = repository.postGameUpdate(
                title = title,
                message = message,
                versionTag = versionTag,
                updateType = category,
                isPinned = pinned,
                publisherName = publisher
            )
            // Busy is cleared before feedback and onSuccess run, so the callback already sees the
            // screen as idle. If the repository call throws instead of returning a failed Result,
            // this line is never reached.
            _isBusy.value = false
            result.onSuccess {
                _feedback.value = HubActionFeedback("تم نشر التحديث بنجاح")
                // The callback runs only after a successful post and after the confirmation has
                // been set. A failure leaves the caller's form untouched.
                onSuccess()
            }.onFailure {
                // A failure without a localized message falls back to the fixed text for this
                // action.
                _feedback.value =
                    HubActionFeedback(it.localizedMessage ?: "فشل نشر التحديث", isError = true)
            }
        }
    }

    fun togglePinUpdate(updateId: String, currentlyPinned: Boolean) {
        // This action sets no busy flag and shows no success message. Only a failure produces
        // feedback.
        viewModelScope.launch {
            // The caller passes the pin state it currently shows, and the repository receives the
            // opposite. For example, an update shown as pinned (true) is written as false.
            repository.togglePinUpdate(updateId, !currentlyPinned)
                .onFailure {
                    _feedback.value =
                        HubActionFeedback(
                            it.localizedMessage ?: "فشل تحديث التثبيت",
                            isError = true
                        )
                }
        }
    }

    fun editGameUpdate(
        updateId: String,
        title: String,
        message: String,
        versionTag: String,
        category: UpdateCategory,
        pinned: Boolean,
        onSuccess: () -> Unit
    ) {
        // This follows the same busy, result and feedback order as postGameUpdate, but sends no
        // publisher name.
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.updateGameUpdate(
                updateId = updateId,
                title = title,
                message = message,
                versionTag = versionTag,
                updateType = category,
                isPinned = pinned
            )
            _isBusy.value = false
            result.onSuccess {
                _feedback.value = HubActionFeedback("تم تعديل التحديث بنجاح")
                onSuccess()
            }.onFailure {
                _feedback.value =
                    HubActionFeedback(it.localizedMessage ?: "فشل تعديل التحديث", isError = true)
            }
        }
    }

    fun deleteGameUpdate(updateId: String) {
        // Like the pin toggle, deleting leaves the busy flag alone. Unlike it, a successful delete
        // also posts a confirmation.
        viewModelScope.launch {
            repository.deleteGameUpdate(updateId)
                .onSuccess { _feedback.value = HubActionFeedback("تم حذف التحديث") }
                .onFailure {
                    _feedback.value =
                        HubActionFeedback(it.localizedMessage ?: "فشل حذف التحديث", isError = true)
                }
        }
    }

    fun createShopItem(
        title: String,
        description: String,
        priceDinar: Double,
        category: ShopCategory,
        rewardSummary: String,
        d17RecipientPhone: String,
        onSuccess: () -> Unit
    ) {
        // The price and phone are passed through unchanged. Any validation is left to the
        // repository or the caller.
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.createShopItem(
                title = title,
                description = description,
                priceDinar = priceDinar,
                category = category,
                rewardSummary = rewardSummary,
                d17RecipientPhone = d17RecipientPhone
            )
            _isBusy.value = false
            result.onSuccess {
                _feedback.value = HubActionFeedback("تمت إضافة المنتج إلى متجر D17")
                onSuccess()
            }.onFailure {
                _feedback.value =
                    HubActionFeedback(it.localizedMessage ?: "فشل إضافة المنتج", isError = true)
            }
        }
    }

}

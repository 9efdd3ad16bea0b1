/*
 * Turns the community repository's Firestore streams into StateFlows tied to viewModelScope, and
 * offers member and admin actions that write back through the same repository. Each stream starts
 * from a loading, empty, null or default value, maps snapshots into UI state, and on failure logs
 * the root cause and emits a fallback rather than crashing. Each action launches a coroutine,
 * usually raises the shared busy flag around the repository call, and writes the outcome into the
 * single feedback StateFlow. Some actions report only failures, and those that take onSuccess call
 * it only after a successful write. The bootstrapped-admin flag is fixed at construction: it seeds
 * the admin state, scopes the orders, presence and admins queries, and sets canManageTeam.
 */
package com.example.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ApkReleaseUploader
import com.example.data.CommunityRepository
import com.example.data.PickedApkInfo
import com.example.model.AboutUsConfig
import com.example.model.AdminUser
import com.example.model.BanTargetType
import com.example.model.BroadcastNotification
import com.example.model.CommunityVideo
import com.example.model.ControlCommand
import com.example.model.D17Order
import com.example.model.DEFAULT_ROSTER_PROFILES
import com.example.model.GameUpdate
import com.example.model.LauncherRelease
import com.example.model.ModerationBan
import com.example.model.NotificationTopic
import com.example.model.OrderStatus
import com.example.model.PlayerPresence
import com.example.model.ReconnectScope
import com.example.model.RosterAccent
import com.example.model.RosterDivision
import com.example.model.RosterMemberProfile
import com.example.model.ShopCategory
import com.example.model.ShopItem
import com.example.model.UpdateCategory
import com.example.model.VideoPlatform
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel exposing the community Firestore streams and the admin state of the current user.
 * The defaults take the signed-in Firebase Auth user.
 * Read once when the ViewModel is created, so a later sign-in or sign-out is not reflected in
 * the admin name sent with actions.
 */
class CommunityViewModel(
    val repository: CommunityRepository = CommunityRepository(),
    private val currentUserId: String = FirebaseAuth.getInstance().currentUser?.uid.orEmpty(),
    val currentUserEmail: String? = FirebaseAuth.getInstance().currentUser?.email,
    private val isEmailVerified: Boolean = FirebaseAuth.getInstance().currentUser?.isEmailVerified == true,
    val currentUserName: String? = FirebaseAuth.getInstance().currentUser?.displayName
) : ViewModel() {

    /**
     * Computed once from the constructor's e-mail and verification flag. It must stay declared
     * above every stream that reads it, because Kotlin runs property initializers from top to
     * bottom. It is also the only input to canManageTeam, so a user made admin through Firestore
     * can get isAdmin true while canManageTeam stays false.
     */
    private val isBootstrappedAdmin = repository.isBootstrappedAdminEmail(currentUserEmail, isEmailVerified)

    // Check if current user is an admin
    val isAdmin: StateFlow<Boolean> = repository.observeIsAdmin(currentUserId, currentUserEmail, isEmailVerified)
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            // Only a plain cancellation is rethrown, meaning one with no Firestore exception
            // anywhere in its cause chain, so the collector stops normally. Anything else becomes
            // a logged fallback, even a cancellation that wraps a Firestore error. Every stream
            // below repeats this same check.
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            Log.w("CommunityVM", "Admin status check fallback to false", firestoreError ?: error)
            // A failed check falls back to the bootstrapped flag rather than to plain false, so a
            // verified bootstrap address keeps admin state even when Firestore rejects the read.
            // Catch ends the upstream, so after a failure the value stays here instead of
            // following live data.
            emit(isBootstrappedAdmin)
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            isBootstrappedAdmin
        )

    // Loading and status messages / error side-effects
    val _isBusy = MutableStateFlow(false)
    /**
     * One flag is shared by every action that sets it. If two such actions overlap, whichever
     * finishes first clears it while the other is still working. The backing field is public, so
     * any holder of this ViewModel can write it.
     */
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    // APK upload progress, null when idle
    private val _apkUploadProgress = MutableStateFlow<Float?>(null)
    /**
     * Holds the fraction reported by the uploader while an APK upload runs.
     * uploadAndPublishLauncherApk sets it to 0.01 before the first callback and back to null as
     * soon as the upload returns, whether it succeeded or failed.
     */
    val apkUploadProgress: StateFlow<Float?> = _apkUploadProgress.asStateFlow()

    /**
     * Holds the latest action outcome, and every action overwrites it, so only the newest message
     * survives. It is public and mutable, so code handed this ViewModel can post feedback
     * directly.
     */
    val _feedback = MutableStateFlow<HubActionFeedback?>(null)
    val feedback: StateFlow<HubActionFeedback?> = _feedback.asStateFlow()

    /**
     * A StateFlow keeps its value, so a shown message is delivered again to each new collector,
     * for instance after a rotation, until the UI clears it here.
     */
    fun clearFeedback() {
        _feedback.value = null
    }

    /**
     * Lets the UI put its own errors, such as failed input checks, into the same feedback channel
     * that repository failures use.
     */
    fun reportError(message: String) {
        _feedback.value = HubActionFeedback(message, isError = true)
    }

    // Live updates Stream
    val updatesState: StateFlow<FirestoreUiState<List<GameUpdate>>> = repository.observeGameUpdates()
        .map<List<GameUpdate>, FirestoreUiState<List<GameUpdate>>> { updates -> FirestoreUiState.Success(updates) }
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            // Same cancellation rule as isAdmin. The list streams below differ only in their
            // mapping and in the fallback they emit.
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            val root = firestoreError ?: error
            Log.w("CommunityVM", "Error observing game updates", root)
            // Error carries the root cause's localized text, or a fixed message when that is null.
            // Loading shows until the first snapshot or error arrives. WhileSubscribed(5000) keeps
            // collection running for five seconds after the last collector leaves, so a brief
            // configuration change does not restart it at Loading.
            emit(FirestoreUiState.Error(root.localizedMessage ?: "Failed to load updates"))
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = FirestoreUiState.Loading
        )

    // Live shop items stream
    val shopItemsState: StateFlow<FirestoreUiState<List<ShopItem>>> = repository.observeShopItems()
        .map<List<ShopItem>, FirestoreUiState<List<ShopItem>>> { items -> FirestoreUiState.Success(items) }
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            val root = firestoreError ?: error
            Log.w("CommunityVM", "Error observing shop items", root)
            // Shop failures become an Error state just as update failures do, so screens must
            // handle Loading, Success and Error separately for both streams.
            emit(FirestoreUiState.Error(root.localizedMessage ?: "Failed to load shop items"))
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = FirestoreUiState.Loading
        )

    // About Configs Stream
    val aboutConfigState: StateFlow<AboutUsConfig?> = repository.observeAboutConfig()
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            Log.w("CommunityVM", "Error observing about_config", firestoreError ?: error)
            // Null is both the initial value and the failure fallback, so a null config can mean
            // not loaded yet or failed, and the two cannot be told apart.
            emit(null)
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = null
        )

    // Videos Stream
    val videosState: StateFlow<FirestoreUiState<List<CommunityVideo>>> = repository.observeCommunityVideos()
        .map<List<CommunityVideo>, FirestoreUiState<List<CommunityVideo>>> { videos -> FirestoreUiState.Success(videos) }
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            val root = firestoreError ?: error
            Log.w("CommunityVM", "Error observing community videos", root)
            // Videos follow the updates pattern: Success on each snapshot, Error with the root
            // message on failure, and Loading until either arrives.
            emit(FirestoreUiState.Error(root.localizedMessage ?: "Failed to load videos"))
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = FirestoreUiState.Loading
        )

    // Roster members stream; falls back to the default roster on error
    val rosterMembersState: StateFlow<List<RosterMemberProfile>> = repository.observeRosterMembers()
        .map { members -> members.ifEmpty { DEFAULT_ROSTER_PROFILES } }
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            Log.w("CommunityVM", "Error observing roster_members", firestoreError ?: error)
            // The initial value, an empty snapshot (through ifEmpty above) and any failure all
            // show DEFAULT_ROSTER_PROFILES. This stream therefore never exposes an empty list
            // unless that default is itself empty.
            emit(DEFAULT_ROSTER_PROFILES)
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = DEFAULT_ROSTER_PROFILES
        )

    // D17 Orders Stream
    val ordersState: StateFlow<FirestoreUiState<List<D17Order>>> = repository.observeOrders(currentUserId, isBootstrappedAdmin)
        .map<List<D17Order>, FirestoreUiState<List<D17Order>>> { orders -> FirestoreUiState.Success(orders) }
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            val root = firestoreError ?: error
            Log.w("CommunityVM", "Error observing D17 orders", root)
            // The query receives the user id and the bootstrapped flag, both fixed when this
            // ViewModel was built. Admins granted only through Firestore still pass false here.
            emit(FirestoreUiState.Error(root.localizedMessage ?: "Failed to load orders"))
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = FirestoreUiState.Loading
        )

    // Bans Stream
    val bansState: StateFlow<FirestoreUiState<List<ModerationBan>>> = repository.observeModerationBans()
        .map<List<ModerationBan>, FirestoreUiState<List<ModerationBan>>> { bans -> FirestoreUiState.Success(bans) }
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            val root = firestoreError ?: error
            Log.w("CommunityVM", "Error observing bans", root)
            // None of the ban actions below edit this state locally. A toggle or delete appears in
            // the list only when this stream emits again.
            emit(FirestoreUiState.Error(root.localizedMessage ?: "Failed to load bans"))
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = FirestoreUiState.Loading
        )

    // Remote commands Stream
    val commandsState: StateFlow<FirestoreUiState<List<ControlCommand>>> = repository.observeControlCommands()
        .map<List<ControlCommand>, FirestoreUiState<List<ControlCommand>>> { commands -> FirestoreUiState.Success(commands) }
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            val root = firestoreError ?: error
            Log.w("CommunityVM", "Error observing control commands", root)
            // deleteCommand and the reconnect and kick actions only write to the repository. Their
            // effect on this list shows up only through later emissions.
            emit(FirestoreUiState.Error(root.localizedMessage ?: "Failed to load commands"))
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = FirestoreUiState.Loading
        )

    // Live player presence / online list
    val presenceState: StateFlow<List<PlayerPresence>> = repository.observePlayerPresence(isBootstrappedAdmin)
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            Log.w("CommunityVM", "Error observing player presence", firestoreError ?: error)
            // Unlike the streams with an Error state, presence collapses a failure into an empty
            // list. The UI therefore cannot tell nobody online from a failed read.
            emit(emptyList())
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    // Admins list
    val adminsListState: StateFlow<List<AdminUser>> = repository.observeAdminsList(isBootstrappedAdmin)
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            Log.w("CommunityVM", "Error observing admins", firestoreError ?: error)
            // Scoped by the bootstrapped flag, like presence. Results of assignAdmin and
            // revokeAdmin reach this list only through the stream, and a failure looks the same as
            // having no admins.
            emit(emptyList())
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    // Latest launcher release, null on error
    val launcherReleaseState: StateFlow<LauncherRelease?> =
        repository.observeLatestLauncherRelease()
            .catch { error ->
                val firestoreError = error.unwrapFirestoreException()
                if (firestoreError == null && error is CancellationException) {
                    throw error
                }
                Log.w("CommunityVM", "Error observing launcher release", firestoreError ?: error)
                // Null stands for loading, for no release and for a failed read alike.
                // deleteLauncherRelease changes this only through a later emission.
                emit(null)
            }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                initialValue = null
            )

    /**
     * Falls back to an empty list on failure. sendBroadcastNotification and
     * deleteBroadcastNotification change it only through later emissions.
     */
    val broadcastsState: StateFlow<List<BroadcastNotification>> =
        repository.observeBroadcastNotifications()
            .catch { error ->
                val firestoreError = error.unwrapFirestoreException()
                if (firestoreError == null && error is CancellationException) {
                    throw error
                }
                Log.w("CommunityVM", "Error observing broadcast notifications", firestoreError ?: error)
                emit(emptyList())
            }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                initialValue = emptyList()
            )

    // Only bootstrapped admins can manage the team.
    val canManageTeam: Boolean = isBootstrappedAdmin

    // ── Admin actions ────────────────────────────────────────────────────────

    fun postGameUpdate(
        title: String,
        message: String,
        versionTag: String,
        category: UpdateCategory,
        pinned: Boolean,
        onSuccess: () -> Unit
    ) {
        // Busy is set before the suspend call and cleared after it in the same coroutine, so it
        // stays true while the repository works. The reset runs only if the call returns a Result
        // rather than throwing.
        viewModelScope.launch {
            _isBusy.value = true
            // Example: a display name of two spaces with a null e-mail gives "Admin"; a blank name
            // with an e-mail gives the e-mail.
            val publisher = currentUserName?.takeIf { it.isNotBlank() }
                ?: currentUserEmail
                ?: "Admin"
            val result = repository.postGameUpdate(
                title = title,
                message = message,
                versionTag = versionTag,
                category = category,
                pinned = pinned,
                authorName = publisher
            )
            _isBusy.value = false
            // The callback runs after feedback is set and busy is cleared. On failure it is never
            // called.
            result.onSuccess {
                _feedback.value = HubActionFeedback("تم نشر التحديث بنجاح")
                onSuccess()
            }.onFailure {
                _feedback.value =
                    HubActionFeedback(it.localizedMessage ?: "فشل نشر التحديث", isError = true)
            }
        }
    }

    /**
     * Sends the inverse of the flag the caller passes. If currentlyPinned is stale, say true while
     * the stored value is already false, this writes false again. There is no busy flag, and
     * success is silent: only the stream shows the change.
     */
    fun togglePinUpdate(updateId: String, currentlyPinned: Boolean) {
        viewModelScope.launch {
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

    /**
     * Follows the same busy, feedback and callback sequence as postGameUpdate, but passes no
     * author name to the repository.
     */
    fun editGameUpdate(
        updateId: String,
        title: String,
        message: String,
        versionTag: String,
        category: UpdateCategory,
        pinned: Boolean,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.updateGameUpdate(
                updateId = updateId,
                title = title,
                message = message,
                versionTag = versionTag,
                category = category,
                pinned = pinned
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

    /**
     * No busy flag. Both outcomes go to feedback, and the item disappears only when updatesState
     * emits again.
     */
    fun deleteGameUpdate(updateId: String) {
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
        // priceDinar and the recipient phone are passed on without any checking in this method.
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

    fun toggleShopItemAvailability(itemId: String, currentlyAvailable: Boolean) {
        viewModelScope.launch {
            // Sends the inverse of currentlyAvailable, like togglePinUpdate, and reports only
            // failure.
            repository.toggleShopItemAvailability(itemId, !currentlyAvailable)
                .onFailure { error ->
                    _feedback.value = HubActionFeedback(error.localizedMessage ?: "فشل تعديل حالة المنتج", true)
                }
        }
    }

    fun editShopItem(
        itemId: String, title: String, description: String, priceDinar: Double, category: ShopCategory,
        rewardSummary: String, d17RecipientPhone: String, available: Boolean, onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isBusy.value = true
            // The arguments are positional, so they must match updateShopItem's parameter order
            // exactly. Swapping two String arguments, such as title and description, would still
            // compile.
            val result = repository.updateShopItem(itemId, title, description, priceDinar, category, rewardSummary, d17RecipientPhone, available)
            _isBusy.value = false
            result
                .onSuccess { 
                    _feedback.value = HubActionFeedback("تم تعديل المنتج بنجاح")
                    onSuccess()
                }
                .onFailure { error ->
                    _feedback.value = HubActionFeedback(error.localizedMessage ?: "فشل تعديل المنتج", true)
                }
        }
    }

    /**
     * No busy flag. Success and failure both go to feedback, and the list follows shopItemsState.
     */
    fun deleteShopItem(itemId: String) {
        viewModelScope.launch {
            repository.deleteShopItem(itemId)
                .onSuccess { _feedback.value = HubActionFeedback("تم حذف المنتج") }
                .onFailure { error ->
                    _feedback.value = HubActionFeedback(error.localizedMessage ?: "فشل حذف المنتج", true)
                }
        }
    }

    // FirestoreExceptionFilter.kt's cause-chain walk, in the extension form the flows call.
    private fun Throwable.unwrapFirestoreException(): FirebaseFirestoreException? = unwrapFirestoreException(this)

    /**
     * Nothing here checks isAdmin. It uses the same busy, feedback and callback sequence as the
     * admin forms, and the new order reaches the user through ordersState.
     */
    fun submitD17Order(item: ShopItem, survivorName: String, d17Reference: String, senderPhoneHint: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.submitD17Order(item, survivorName, d17Reference, senderPhoneHint)
            _isBusy.value = false
            result
                .onSuccess { 
                    _feedback.value = HubActionFeedback("تم إرسال طلب D17 بنجاح وبانتظار مراجعة المشرف")
                    onSuccess()
                }
                .onFailure { error ->
                    _feedback.value = HubActionFeedback(error.localizedMessage ?: "فشل إرسال طلب D17", true)
                }
        }
    }

    /**
     * Uses cancelD17Order, a different repository call from deleteOrder, and only posts feedback.
     * The list changes through ordersState.
     */
    fun cancelOrder(orderId: String) {
        viewModelScope.launch {
            repository.cancelD17Order(orderId)
                .onSuccess { _feedback.value = HubActionFeedback("تم إلغاء الطلب") }
                .onFailure { error ->
                    _feedback.value = HubActionFeedback(error.localizedMessage ?: "فشل إلغاء الطلب", true)
                }
        }
    }

    /**
     * adminNote may be null, and status and note are passed straight through. There is no busy
     * flag.
     */
    fun reviewOrder(orderId: String, status: OrderStatus, adminNote: String?) {
        viewModelScope.launch {
            repository.reviewD17Order(orderId, status, adminNote)
                .onSuccess { _feedback.value = HubActionFeedback("تم تحديث حالة الطلب") }
                .onFailure { error ->
                    _feedback.value = HubActionFeedback(error.localizedMessage ?: "فشل مراجعة الطلب", true)
                }
        }
    }

    /**
     * A removal rather than a status change. Only feedback is posted here.
     */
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
            // also keeps the Result as it while busy is cleared first, then the outcome is
            // reported. onSuccess runs only when the ban succeeded.
            repository.banTarget(targetName, targetType, reason, adminName).also {
                _isBusy.value = false
                it.onSuccess {
                    _feedback.value = HubActionFeedback("تم حظر $targetName بنجاح")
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

    /**
     * Runs the shared ban toggle with this ViewModel as the target of its outcome. Because it runs
     * in viewModelScope, it is cancelled when the ViewModel is cleared.
     */
    fun toggleBanActive(ban: ModerationBan) {
        // The busy flag is untouched; the shared toggleBanActive reports the outcome as feedback.
        viewModelScope.launch { toggleBanActive(this@CommunityViewModel, ban) }
    }

    /**
     * Reports only failure. The ban list updates through bansState.
     */
    fun deleteBan(banId: String) {
        viewModelScope.launch {
            repository.deleteBan(banId).onFailure { e ->
                _feedback.value = HubActionFeedback(e.localizedMessage ?: "فشل حذف السجل", true)
            }
        }
    }

    /**
     * targetUsername may be null and is passed through unchanged. Whether a null or blank name is
     * accepted for a given scope is decided by the repository call.
     */
    fun issueForceReconnect(scope: ReconnectScope, targetUsername: String?, reason: String) {
        viewModelScope.launch {
            _isBusy.value = true
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            repository.issueForceReconnect(scope, targetUsername, reason, adminName).also {
                _isBusy.value = false
                it.onSuccess {
                    // The success message names the scope by its labelAr text and never includes
                    // the target, unlike issueKick.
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
                    // The name is appended only for the PLAYER scope and only if it is non-blank
                    // after trimming. For example, " player1 " with PLAYER appends " (player1)",
                    // while the same name with any other scope appends nothing.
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

    /**
     * Permanently removes a remote command
     */
    fun deleteCommand(cmdId: String) {
        // Reports only failure. The removal reaches the UI through commandsState.
        viewModelScope.launch {
            val res = repository.deleteCommand(cmdId)
            res.onFailure {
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
            // adminUid and emailOrLabel are passed on unchecked. onSuccess runs only after a
            // successful write.
            val res = repository.assignAdmin(adminUid, emailOrLabel)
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
        // No busy flag. The admin drops out of adminsListState only when that stream emits again.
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
            // The same admin name goes to the release and to the optional updates post, so both
            // record one author.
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
            // The updates post happens only after a successful release and only when requested.
            // Its own Result is ignored, so the feedback below reflects the release alone.
            if (res.isSuccess && alsoPostToUpdates) {
                val cleanTitle = title.trim()
                val cleanMsg = changelog.trim()
                // The title needs at least 3 characters and the changelog at least 5 after
                // trimming, otherwise the post is skipped silently. For example, a title of "v2"
                // skips it.
                if (cleanTitle.length >= 3 && cleanMsg.length >= 5) {
                    // Inputs are cut to 120, 2000 and 32 characters. A blank versionName with
                    // versionCode 42 becomes the tag "v42", and a mandatory release is posted
                    // pinned.
                    repository.postGameUpdate(
                        title = cleanTitle.take(120),
                        message = cleanMsg.take(2000),
                        versionTag = versionName.trim().ifBlank { "v$versionCode" }.take(32),
                        category = UpdateCategory.PATCH,
                        pinned = mandatory,
                        authorName = adminName
                    )
                }
            }
            // Busy stays true across both writes and is cleared once, just before feedback is set.
            _isBusy.value = false
            res.onSuccess {
                _feedback.value = HubActionFeedback("تم نشر تحديث اللانشر (${versionName}) وإشعار جميع المستخدمين")
                onSuccess()
            }.onFailure {
                _feedback.value = HubActionFeedback(it.localizedMessage ?: "فشل نشر تحديث اللانشر", true)
            }
        }
    }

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
            // A small non-null value, so progress shows as soon as the upload starts, before the
            // uploader's first callback.
            _apkUploadProgress.value = 0.01f
            val uploader = ApkReleaseUploader
            // Passes the application context rather than the caller's context, so the upload does
            // not hold the calling screen's context.
            val uploadResult = uploader.uploadApkToFirebaseStorage(
                context.applicationContext, apk, versionCode, versionName
            ) { progress ->
                _apkUploadProgress.value = progress
            }
            // Progress is reset before the result is inspected, so it ends on success and on
            // failure alike.
            _apkUploadProgress.value = null
            // On upload failure, busy is cleared, an error is posted and the coroutine returns
            // before anything is published.
            uploadResult.exceptionOrNull()?.let {
                _isBusy.value = false
                _feedback.value = HubActionFeedback(it.localizedMessage ?: "فشل رفع ملف APK", true)
                return@launch
            }
            // Cannot throw here, because the failure case has already returned above.
            val uploaded = uploadResult.getOrThrow()
            val actor = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            // The release takes the download URL, file name and size from the uploaded file rather
            // than from the caller.
            val publishResult = repository.publishLauncherRelease(
                versionCode = versionCode,
                versionName = versionName,
                title = title,
                changelog = changelog,
                downloadUrl = uploaded.downloadUrl,
                fileName = uploaded.fileName,
                fileSizeBytes = uploaded.sizeBytes,
                mandatory = mandatory,
                adminName = actor
            )
            // Optionally also post a game update for the new release.
            if (publishResult.isSuccess && alsoPostToUpdates) {
                val cleanTitle = title.trim()
                val cleanChangelog = changelog.trim()
                // Same 3- and 5-character thresholds and the same truncation as
                // publishLauncherRelease. The post's Result is likewise ignored.
                if (cleanTitle.length >= 3 && cleanChangelog.length >= 5) {
                    repository.postGameUpdate(
                        title = cleanTitle.take(120),
                        message = cleanChangelog.take(2000),
                        versionTag = versionName.trim().ifBlank { "v$versionCode" }.take(32),
                        category = UpdateCategory.PATCH,
                        pinned = mandatory,
                        authorName = actor
                    )
                }
            }
            _isBusy.value = false
            // Success shows the uploaded size through formatFileSize and hands the download URL to
            // the caller.
            publishResult.onSuccess {
                _feedback.value = HubActionFeedback("تم رفع APK (${ApkReleaseUploader.formatFileSize(uploaded.sizeBytes)}) ونشر التحديث وإشعار الجميع!")
                onSuccess(uploaded.downloadUrl)
            }
            // When publishing fails, the file has already been uploaded. This method only reports
            // that and does not remove the file, so retrying through it uploads again.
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
            // The title is capped at 100 characters and the body at 400. The body uses the release
            // title, else its changelog, else a fixed reminder text.
            val title = "تحديث اللانشر ${release.versionName}".take(100)
            val body = (release.title.ifBlank { release.changelog }
                .ifBlank { "يتوفر إصدار جديد من اللانشر، يرجى التحديث الآن." }).take(400)
            // Always sent under the UPDATE topic. The release itself is not modified, only a
            // broadcast is written.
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
        // Takes no id, so it removes whatever release the repository treats as current. Busy
        // covers the call, and both outcomes are reported.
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

    //إرسال إشعار بث جماعي لكل المستخدمين
    fun sendBroadcastNotification(
        title: String,
        body: String,
        topic: NotificationTopic,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isBusy.value = true
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            // Title and body go through exactly as given, with no trimming or length cap here,
            // unlike renotifyCurrentRelease.
            val result = repository.sendBroadcastNotification(title, body, topic, adminName)
            _isBusy.value = false
            result.onSuccess {
                _feedback.value = HubActionFeedback(message = "تم إرسال الإشعار لجميع المستخدمين")
                onSuccess()
            }.onFailure { e ->
                _feedback.value = HubActionFeedback(message = e.localizedMessage ?: "فشل إرسال الإشعار", isError = true)
            }
        }
    }

    /**
     * Reports only failure. The list follows broadcastsState.
     */
    fun deleteBroadcastNotification(notifId: String) {
        viewModelScope.launch {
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
            // All six text fields go through unchanged together with the admin name, and empty
            // strings are sent as they are.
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
            // The admin name is passed as the video's author, with featured taken straight from
            // the caller.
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
            // Passes no admin name, unlike addCommunityVideo.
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

    /**
     * No busy flag. Both outcomes go to feedback, and videosState reflects the removal.
     */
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
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            // A null existingId selects the added message and any other value the updated one.
            // photoBase64 may be null and is passed alongside photoUrl.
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
                // Busy is cleared inside each branch instead of once before them, so it resets on
                // both outcomes.
                _isBusy.value = false
                _feedback.value = HubActionFeedback(
                    if (existingId != null) "تم تحديث بروفايل العضو بنجاح" else "تمت إضافة العضو للفريق بنجاح"
                )
                onSuccess()
            }.onFailure { e ->
                _isBusy.value = false
                _feedback.value = HubActionFeedback(e.localizedMessage ?: "فشل حفظ البروفايل", true)
            }
        }
    }

    fun deleteRosterMember(memberId: String) {
        viewModelScope.launch {
            _isBusy.value = true
            val adminName = currentUserName?.takeIf { it.isNotBlank() } ?: currentUserEmail ?: "Admin"
            // Unlike the other deletes, this one raises busy and clears it in both branches. The
            // admin name is passed with the delete.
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

package com.example.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CommunityRepository
import com.example.model.DEFAULT_ROSTER_PROFILES
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * ViewModel exposing the community Firestore streams and the admin state of the current user.
 */
class CommunityViewModel(
    private val repository: CommunityRepository,
    private val currentUserId: String,
    private val currentUserEmail: String?,
    private val isEmailVerified: Boolean,
    private val currentUserName: String?
) : ViewModel() {

    companion object {
    }

    /**
     * Computed once when the ViewModel is built. It seeds isAdmin and decides the query scope for
     * orders, presence and the admins list. A change of email or verification state needs a new
     * ViewModel.
     */
    private val isBootstrappedAdmin = repository.isBootstrappedAdminEmail(currentUserEmail, isEmailVerified)

    // Check if current user is an admin
    val isAdmin: StateFlow<Boolean> = repository.observeIsAdmin(currentUserId, currentUserEmail, isEmailVerified)
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            // Only a cancellation that carries no Firestore exception is rethrown, so cancelling
            // the collector still works. A Firestore failure wrapped in a cancellation is handled
            // as an error instead. After catch emits, this flow completes. The fallback then stays
            // until upstream restarts, which happens when subscribers come back after the 5 s
            // WhileSubscribed timeout has stopped it.
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            Log.w("CommunityVM", "Admin status check fallback to false", firestoreError ?: error)
            // On failure this emits the bootstrapped flag rather than a fixed value. A
            // bootstrapped admin therefore keeps admin status when the lookup fails.
            emit(isBootstrappedAdmin)
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            isBootstrappedAdmin
        )

    // Loading and status messages / error side-effects
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    // APK upload progress, null when idle
    private val _apkUploadProgress = MutableStateFlow<Int?>(null)
    val apkUploadProgress: StateFlow<Int?> = _apkUploadProgress.asStateFlow()

    private val _feedback = MutableStateFlow<String?>(null)
    val feedback: StateFlow<String?> = _feedback.asStateFlow()

    /**
     * StateFlow drops a value equal to the current one. The same message shows twice in a row only
     * if feedback was cleared in between.
     */
    fun clearFeedback() {
        _feedback.value = null
    }

    // Live updates Stream
    val updatesState: StateFlow<FirestoreUiState<List<GameUpdate>>> = repository.observeGameUpdates()
        .map<List<GameUpdate>, FirestoreUiState<List<GameUpdate>>> { updates -> FirestoreUiState.Success(updates) }
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            val root = firestoreError ?: error
            Log.w("CommunityVM", "Error observing game updates", root)
            // localizedMessage can be null, so the fixed text is the fallback.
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
            emit(FirestoreUiState.Error(root.localizedMessage ?: "Failed to load shop items"))
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = FirestoreUiState.Loading
        )

    // About Configs Stream
    val aboutConfigState: StateFlow<AboutConfig?> = repository.observeAboutConfig()
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            Log.w("CommunityVM", "Error observing about_config", firestoreError ?: error)
            // Null is also the initial value, so a failed read looks the same as not loaded yet.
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
            emit(FirestoreUiState.Error(root.localizedMessage ?: "Failed to load videos"))
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = FirestoreUiState.Loading
        )

    // Roster members stream; falls back to the default roster on error
    val rosterMembersState: StateFlow<List<TeamMember>> = repository.observeRosterMembers()
        .map { members -> members.ifEmpty { DEFAULT_ROSTER_PROFILES } }
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            // An empty roster from the server and a failed read both show DEFAULT_ROSTER_PROFILES.
            // Observers cannot tell these cases apart.
            Log.w("CommunityVM", "Error observing roster_members", firestoreError ?: error)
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
            // The query scope follows isBootstrappedAdmin, not isAdmin. Admin rights granted later
            // through isAdmin do not widen it.
            val root = firestoreError ?: error
            Log.w("CommunityVM", "Error observing D17 orders", root)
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
            // An empty list here looks the same as nobody being online.
            Log.w("CommunityVM", "Error observing player presence", firestoreError ?: error)
            emit(emptyList())
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    // Admins list
    val adminsListState: StateFlow<List<AdminItem>> = repository.observeAdminsList(isBootstrappedAdmin)
        .catch { error ->
            val firestoreError = error.unwrapFirestoreException()
            if (firestoreError == null && error is CancellationException) {
                throw error
            }
            // On failure the list is empty, the same as having no admins.
            Log.w("CommunityVM", "Error observing admins", firestoreError ?: error)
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
                // As with about_config, null here means either not loaded yet or failed.
                emit(null)
            }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                initialValue = null
            )

    val broadcastsState: StateFlow<List<BroadcastNotification>> =
        repository.observeBroadcastNotifications()
            .catch { error ->
                val firestoreError = error.unwrapFirestoreException()
                if (firestoreError == null && error is CancellationException) {
                    throw error
                }
                Log.w("CommunityVM", "Error observing broadcast notifications", firestoreError ?: error)
                // A failed read leaves no broadcasts shown, with only a log entry to tell it from
                // an empty result.
                emit(emptyList())
            }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                initialValue = emptyList()
            )

    // Only bootstrapped admins can manage the team.
    val canManageTeam: Boolean = isBootstrappedAdmin

}

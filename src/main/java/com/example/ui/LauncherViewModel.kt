/*
 * Holds the launcher screen's state and turns WebView callbacks, network changes, Firestore
 * listeners and user actions into updates of one LauncherUiState flow, plus a buffered stream of
 * WebCommand values for the page host. The init block registers a default-network callback and
 * starts long-running coroutines in viewModelScope: a 30-second server-status poll, a 45-second
 * presence sync, role observers, and listeners for bans, control commands, releases, game updates,
 * shop items, broadcasts and orders. These coroutines, the page callbacks and the UI actions all
 * write to the same _uiState and _serverStatus. Preferences back the toggles so they survive
 * restarts, and onCleared cancels any open JS dialog and unregisters the network callback.
 */
package com.example.ui

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import android.webkit.JsResult
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.auth.GameAccountStore
import com.example.auth.authStateFlow
import com.example.data.CommunityRepository
import com.example.data.ExtendedHubRepository
import com.example.data.LauncherPreferences
import com.example.data.LauncherPrefsStore
import com.example.model.GraphicsPreset
import com.example.model.LaunchPayload
import com.example.model.ModerationBan
import com.example.model.StaffRole
import com.example.network.ServerStatusRepository
import com.example.network.ServerStatusState
import com.example.notifications.LauncherNotificationHelper
import com.example.security.FirewallManager
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

/**
 * An AndroidViewModel, so the Application is available for preferences, connectivity,
 * notifications and intents; its coroutines run until viewModelScope is cancelled.
 */
class LauncherViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Persistent launcher settings; the initial UI state, the firewall flags and the dismissed
     * release version are read from here.
     */
    internal val prefs = LauncherPreferences(application)
    private val statusRepository = ServerStatusRepository()
    /**
     * Firestore instance for the database id taken from string resources; both repositories below
     * share it.
     */
    private val firestoreDb = FirebaseFirestore.getInstance(
        application.getString(R.string.firestore_database_id)
    )
    internal val communityRepository = CommunityRepository(firestoreDb)
    internal val extendedRepository = ExtendedHubRepository(firestoreDb)
    /**
     * Must be declared before _uiState: the initial state calls checkIsOnline, which reads this
     * field, and properties initialise in declaration order.
     */
    private val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    internal val sessionStartedAtMs = System.currentTimeMillis()
    /**
     * The list evaluateCurrentBan matches the saved session against; while it is empty, no ban is
     * ever found.
     */
    internal var latestActiveBans: List<ModerationBan> = emptyList()
    
    /**
     * The manager starts with the three persisted flags; each toggle method writes prefs first and
     * then the manager, so both stay in step.
     */
    val firewallManager = FirewallManager(
        prefs.isFirewallEnabled,
        prefs.isAntiDdosEnabled,
        prefs.isStrictDomainLock
    )
    /**
     * Toggle methods read the current flag from this state, not from prefs.
     */
    val firewallState = firewallManager.state

    private val _serverStatus = MutableStateFlow(ServerStatusState())
    val serverStatus: StateFlow<ServerStatusState> = _serverStatus.asStateFlow()

    /**
     * Built synchronously from current connectivity and saved preferences, so the first collected
     * state already reflects them.
     */
    internal val _uiState = MutableStateFlow(
        LauncherUiState(
            isOffline = !checkIsOnline(),
            savedSession = prefs.getLastLaunchPayload(),
            isImmersiveMode = prefs.isImmersiveMode,
            keepScreenOn = prefs.isKeepScreenOn,
            notificationsEnabled = prefs.isNotificationsEnabled
        )
    )
    val uiState: StateFlow<LauncherUiState> = _uiState.asStateFlow()

    /**
     * Up to 8 commands can wait for a slow collector. tryEmit never suspends, so a command is lost
     * when the buffer is full, or when nothing is collecting, because replay is 0.
     */
    internal val _webCommands = MutableSharedFlow<WebCommand>(extraBufferCapacity = 8)
    val webCommands: SharedFlow<WebCommand> = _webCommands.asSharedFlow()

    /**
     * Keeps isOffline current after construction; registered in init and unregistered in
     * onCleared.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            _uiState.update { it.copy(isOffline = false) }
            // The status refresh passes false, so it skips the firewall's manual-action check.
            refreshServerStatus(false)
        }

        override fun onLost(network: Network) {
            // Losing one network may leave another active, so connectivity is re-read, and server
            // status is reset only when no network with internet remains.
            val offline = !checkIsOnline()
            _uiState.update { it.copy(isOffline = offline) }
            if (offline) {
                _serverStatus.update { it.copy(isChecking = false, isOnline = false, latencyMs = null) }
            }
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Only the INTERNET capability of the changed network is checked; losing it marks the
            // launcher offline even before onLost.
            val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            _uiState.update { it.copy(isOffline = !hasInternet) }
        }
    }

    init {
        // A registration failure is swallowed; isOffline then changes only through the initial
        // check and retryConnection.
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }

        // Start background polling of backend status
        viewModelScope.launch {
            // The first fetch runs at once because the delay comes after it. While offline, no
            // request is made and the status is reset to not checking, not online and no latency.
            while (isActive) {
                if (!_uiState.value.isOffline) {
                    _serverStatus.value = statusRepository.fetchStatus()
                } else {
                    _serverStatus.update { it.copy(isChecking = false, isOnline = false, latencyMs = null) }
                }
                delay(30_000L)
            }
        }

        // Initialised here, before the coroutines that refresh the session and read the store's
        // role flow are launched.
        GameAccountStore.init(application)

        viewModelScope.launch {
            if (!_uiState.value.isOffline) {
                GameAccountStore.refreshSession(application)
            }
        }

        viewModelScope.launch {
            // transformLatest cancels the previous user's role listener on every auth change. The
            // fallback pairs carry false when no Firebase user is signed in and true when one is.
            val roleFromFirebase = authStateFlow(Firebase.auth).transformLatest { user ->
            if (user == null) {
                emit(false to StaffRole.PLAYER)
            } else {
                emitAll(
                    com.example.auth.staffRoleFlow(user).catch {
                        // A cancellation with no Firestore cause is rethrown so transformLatest
                        // can stop the listener normally. Any other error is logged and degrades
                        // to PLAYER instead of failing the outer flow.
                        val firestoreError = unwrapFirestoreException(it)
                        if (firestoreError == null && it is CancellationException) throw it
                        Log.w("LauncherVM", "Firebase role observer error", firestoreError ?: it)
                        emit(true to StaffRole.PLAYER)
                    }
                )
            }
            }.catch {
                // Catches failures of the auth flow itself. After the fallback is emitted the flow
                // completes, so this source sends no further roles.
                val firestoreError = unwrapFirestoreException(it)
                if (firestoreError == null && it is CancellationException) throw it
                Log.w("LauncherVM", "Firebase role observer error", firestoreError ?: it)
                emit((Firebase.auth.currentUser != null) to StaffRole.PLAYER)
            }
            // The Firebase-derived role flow, the game account's role flow and this view model are
            // handed to RoleWatcher.run.
            RoleWatcher(roleFromFirebase, GameAccountStore.staffRoleFlow(), this@LauncherViewModel).run()
        }

        viewModelScope.launch {
            // The error handler runs inside catch, which ends the stream, so after an error no
            // more counts arrive.
            communityRepository.observeOnlinePingCount(60_000L)
                .catch { PingErrorHandler(this@LauncherViewModel).handle(it) }
                .collect(PingCountCollector(this@LauncherViewModel))
        }
        viewModelScope.launch {
            // The first sync comes after one full interval. Syncs happen only while online and
            // signed in, and syncLivePresenceNow adds its own offline-page check.
            while (isActive) {
                delay(45_000L)
                if (!_uiState.value.isOffline && Firebase.auth.currentUser != null) {
                    syncLivePresenceNow()
                }
            }
        }

        viewModelScope.launch {
            // Ban snapshots go to BansCollector and errors to BansErrorHandler; after an error the
            // listener has ended.
            communityRepository.observeActiveBans()
                .catch { BansErrorHandler(this@LauncherViewModel).handle(it) }
                .collect(BansCollector(this@LauncherViewModel))
        }

        viewModelScope.launch {
            communityRepository.observeControlCommands()
                .catch { CommandErrorHandler(this@LauncherViewModel).handle(it) }
                .collect(CommandCollector(this@LauncherViewModel))
        }

        // Channels are created before the observers below can post notifications.
        LauncherNotificationHelper.ensureChannels(application)
        startReleaseAndNotificationObservers()
    }

    fun onPageStarted(url: String) {
        // In-game means the URL starts with one of the three listed app pages; any other URL, even
        // on the same host, clears isInGame. The previous error is cleared as loading starts.
        val isAppHost = url.startsWith("https://app.example/index.html") ||
            url.startsWith("https://app.example/_z4k_offline.html") ||
            url.startsWith("https://app.example/_z4k_admin_keygen.html")
        _uiState.update {
            it.copy(
                currentUrl = url,
                isInGame = isAppHost,
                isLoading = true,
                errorDescription = null
            )
        }
    }

    fun onProgressChanged(progress: Int) {
        _uiState.update { current ->
            val loading = progress in 0..99
            // hasInitialPaint latches: once true it stays true, and otherwise it turns true at 65.
            // Example: 40 gives false, 70 gives true, and a later 10 keeps it true.
            val canShowMain = if (current.hasInitialPaint) true else progress >= 65
            current.copy(
                loadProgress = progress,
                isLoading = loading,
                hasInitialPaint = canShowMain
            )
        }
    }

    fun onPageFinished(url: String) {
        // Uses the same page check as onPageStarted but also forces progress 100 and
        // hasInitialPaint, so the main view shows even if progress never reached 65.
        val isOfflineGame = url.startsWith("https://app.example/_z4k_offline.html")
        val isGameReachable = url.startsWith("https://app.example/index.html") ||
            isOfflineGame ||
            url.startsWith("https://app.example/_z4k_admin_keygen.html")
        _uiState.update {
            it.copy(
                isLoading = false,
                currentUrl = url,
                isInGame = isGameReachable,
                hasInitialPaint = true,
                loadProgress = 100
            )
        }
        // Presence is synced right after each finished load, except the offline page, instead of
        // waiting for the 45-second loop.
        if (!isOfflineGame && Firebase.auth.currentUser != null) {
            viewModelScope.launch { syncLivePresenceNow() }
        }
    }

    fun onPageError(description: String) {
        // hasInitialPaint is set so an early error no longer leaves the state waiting for first
        // paint.
        _uiState.update {
            it.copy(
                isLoading = false,
                hasInitialPaint = true,
                errorDescription = description
            )
        }
    }

    /**
     * Only one JS dialog is held at a time, and the replaced JsResult is answered by cancelling
     * it.
     */
    fun showJsDialog(message: String, isConfirm: Boolean, result: JsResult) {
        _uiState.update { 
            // Cancel any pending dialog before replacing it
            it.jsDialog?.result?.cancel()
            it.copy(jsDialog = JsDialogState(message, isConfirm, result))
        }
    }

    fun resolveJsDialog(confirm: Boolean) {
        // The dialog is cleared before it is answered, so a second call finds null and returns
        // without answering twice.
        val currentDialog = _uiState.value.jsDialog ?: return
        _uiState.update { it.copy(jsDialog = null) }
        if (confirm) currentDialog.result.confirm() else currentDialog.result.cancel()
    }

    fun applyLiveLauncherUpdate() {
        val release = _uiState.value.availableRelease
        // A non-mandatory release is recorded as dismissed, so later release snapshots stop
        // offering it. The page cache is then cleared and reloaded.
        if (release != null && !release.mandatory) {
            prefs.dismissedReleaseVersion = release.versionCode
        }
        _uiState.update { it.copy(isLoading = true, errorDescription = null, showUpdateDialog = false, showControlSheet = false) }
        _webCommands.tryEmit(WebCommand.CLEAR_CACHE_AND_RELOAD)
    }

    fun reloadPage() {
        // While an error is shown the reload is always allowed; otherwise the firewall's
        // manual-action check under the key reload decides.
        val allowed = _uiState.value.errorDescription != null || firewallManager.allowManualAction("reload")
        if (!allowed) return
        _uiState.update { it.copy(isLoading = true, errorDescription = null, showControlSheet = false) }
        _webCommands.tryEmit(WebCommand.RELOAD)
    }

    fun clearCacheAndReload() {
        // Same gate as reloadPage, under the key clear_cache.
        val allowed = _uiState.value.errorDescription != null || firewallManager.allowManualAction("clear_cache")
        if (!allowed) return
        _uiState.update { it.copy(isLoading = true, errorDescription = null, showControlSheet = false) }
        _webCommands.tryEmit(WebCommand.CLEAR_CACHE_AND_RELOAD)
    }

    fun openAdminKeygen() {
        // Only roles with canUseKeygenAndFirewall go further; every sheet is closed before the
        // command is sent.
        if (!_uiState.value.staffRole.canUseKeygenAndFirewall) return
        _uiState.update {
            it.copy(
                isLoading = true,
                errorDescription = null,
                showControlSheet = false,
                showFirewallSheet = false,
                showHubSheet = false
            )
        }
        _webCommands.tryEmit(WebCommand.OPEN_ADMIN_KEYGEN)
    }

    fun returnToLogin() {
        _uiState.update {
            it.copy(
                isLoading = true,
                errorDescription = null,
                showControlSheet = false,
                showFirewallSheet = false,
                showExitDialog = false
            )
        }
        _webCommands.tryEmit(WebCommand.RETURN_TO_LOGIN)
    }

    fun openHub(tab: HubTab) {
        val role = _uiState.value.staffRole
        // Tabs the role may not open fall back to UPDATES. For example, a role without
        // canManageOrders asking for ORDERS lands on UPDATES and clears the updates badge instead.
        val safeTab = when {
            tab == HubTab.ADMIN && !role.canAccessAdminPanel -> HubTab.UPDATES
            tab == HubTab.ORDERS && !role.canManageOrders -> HubTab.UPDATES
            else -> tab
        }
        // Only the opened tab's unread flag is cleared, and any banner is dropped.
        _uiState.update {
            it.copy(
                showHubSheet = true,
                hubInitialTab = safeTab,
                hasUnreadUpdates = if (safeTab == HubTab.UPDATES) false else it.hasUnreadUpdates,
                hasUnreadShop = if (safeTab == HubTab.SHOP) false else it.hasUnreadShop,
                hasUnreadOrders = if (safeTab == HubTab.ORDERS) false else it.hasUnreadOrders,
                inAppAlertBanner = null,
                showControlSheet = false,
                showFirewallSheet = false
            )
        }
    }

    fun showInAppBanner(banner: InAppNotificationBanner?) {
        _uiState.update { it.copy(inAppAlertBanner = banner) }
    }

    fun closeHub() {
        _uiState.update { it.copy(showHubSheet = false) }
    }

    fun setShowControlSheet(show: Boolean) {
        _uiState.update { it.copy(showControlSheet = show) }
    }

    fun setShowFirewallSheet(show: Boolean) {
        // Only opening is restricted by role; closing is never blocked.
        if (show && !_uiState.value.staffRole.canUseKeygenAndFirewall) return
        _uiState.update { it.copy(showFirewallSheet = show, showControlSheet = false) }
    }

    fun setShowExitDialog(show: Boolean) {
        _uiState.update { it.copy(showExitDialog = show) }
    }

    fun onLaunchPayloadSaved(payload: LaunchPayload) {
        // The payload is saved and bans are re-checked against its username and device id before
        // the presence write, which runs in the background and reports in-game.
        prefs.saveLaunchPayload(payload)
        _uiState.update {
            it.copy(
                savedSession = payload,
            )
        }
        evaluateCurrentBan()
        viewModelScope.launch {
            communityRepository.syncPlayerPresence(
                survivorName = payload.username,
                room = payload.room,
                baseName = payload.baseName,
                inGame = true,
            )
        }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        prefs.isNotificationsEnabled = enabled
        _uiState.update { it.copy(notificationsEnabled = enabled) }
    }

    fun toggleImmersiveMode() {
        // The next value comes from state; prefs and state are both written so they stay equal.
        val next = !_uiState.value.isImmersiveMode
        prefs.isImmersiveMode = next
        _uiState.update { it.copy(isImmersiveMode = next) }
    }

    fun toggleKeepScreenOn() {
        val next = !_uiState.value.keepScreenOn
        prefs.isKeepScreenOn = next
        _uiState.update { it.copy(keepScreenOn = next) }
    }

    fun dismissUpdateDialog() {
        val release = _uiState.value.availableRelease
        // A mandatory release cannot be dismissed; for others the version is remembered so the
        // release listener hides it.
        if (release?.mandatory == true) return
        if (release != null) {
            prefs.dismissedReleaseVersion = release.versionCode
        }
        _uiState.update { it.copy(showUpdateDialog = false) }
    }

    fun openUpdateDialog() {
        // Without an available release there is nothing to show.
        if (_uiState.value.availableRelease == null) return
        _uiState.update { it.copy(showUpdateDialog = true, showControlSheet = false) }
    }

    fun dismissInAppBanner() {
        _uiState.update { it.copy(inAppAlertBanner = null) }
    }

    fun dismissReconnectNotice() {
        _uiState.update { it.copy(reconnectNotice = null, isKickNotice = false) }
    }

    fun evaluateCurrentBan() {
        val payload = _uiState.value.savedSession
        // Only the session side is normalised: trimmed, lowercased, blanks become null. Example:
        // username ' Player1 ' matches a username ban whose targetKey is 'player1'; targetKey is
        // compared as stored.
        val username = payload?.username?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val deviceId = payload?.deviceId?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        // The first active ban that matches wins. Target types other than username and device
        // never match, and with no saved session activeBan becomes null.
        val ban = latestActiveBans.firstOrNull { banned ->
            banned.active && when (banned.targetType) {
                "username" -> username != null && banned.targetKey == username
                "device" -> deviceId != null && banned.targetKey == deviceId
                else -> false
            }
        }
        // Read before the update. A ban found here sends the page back to login only when a game
        // page was showing, on every evaluation.
        val wasInGame = _uiState.value.isInGame
        _uiState.update { it.copy(activeBan = ban) }
        if (ban != null && wasInGame) {
            _webCommands.tryEmit(WebCommand.RETURN_TO_LOGIN)
        }
    }

    fun onInAppBannerClicked() {
        val banner = _uiState.value.inAppAlertBanner ?: return
        // The banner is cleared first. An update banner opens the dialog only while a release is
        // still available; otherwise the banner's target tab opens, and a banner with neither does
        // nothing.
        _uiState.update { it.copy(inAppAlertBanner = null) }
        when {
            banner.opensUpdateDialog && _uiState.value.availableRelease != null -> openUpdateDialog()
            else -> banner.targetTab?.let { openHub(it) }
        }
    }

    fun toggleFirewall() {
        // Each firewall toggle flips the manager's current flag, persists it, then applies it to
        // the manager.
        val next = !firewallState.value.firewallEnabled
        prefs.isFirewallEnabled = next
        firewallManager.setFirewallEnabled(next)
    }

    fun toggleAntiDdos() {
        val next = !firewallState.value.antiDdosEnabled
        prefs.isAntiDdosEnabled = next
        firewallManager.setAntiDdosEnabled(next)
    }

    fun toggleStrictDomainLock() {
        val next = !firewallState.value.strictDomainLock
        prefs.isStrictDomainLock = next
        firewallManager.setStrictDomainLock(next)
    }

    fun clearFirewallLogs() {
        firewallManager.clearLogs()
    }

    /**
     * Starts the listeners for releases, game updates, shop items, broadcasts, the buyer's orders
     * and, for staff, pending orders; called once from init.
     */
    private fun startReleaseAndNotificationObservers() {
        val app = getApplication<Application>()
        viewModelScope.launch {
            // The empty catch swallows errors and ends this listener.
            communityRepository.observeLatestLauncherRelease()
                .catch { }
                .collect { release ->
                    if (release == null) return@collect
                    val dismissed = prefs.dismissedReleaseVersion
                    // Example with dismissed version 12: a non-mandatory 13 sets the banner and
                    // badge without the dialog. A mandatory 12 keeps availableRelease but does not
                    // reopen the dialog, since 12 > 12 is false. A mandatory 13 opens the dialog
                    // with no banner.
                    val showReleaseUi = release.versionCode > dismissed || release.mandatory
                    _uiState.update {
                        it.copy(
                            availableRelease = if (showReleaseUi) release else null,
                            showUpdateDialog = release.mandatory && release.versionCode > dismissed,
                            hasUnreadUpdates = it.hasUnreadUpdates || (showReleaseUi && !release.mandatory),
                            inAppAlertBanner = if (showReleaseUi && !release.mandatory) {
                                InAppNotificationBanner(
                                    title = release.title,
                                    body = release.changelog.take(160),
                                    opensUpdateDialog = true,
                                )
                            } else {
                                it.inAppAlertBanner
                            }
                        )
                    }
                }
        }
        viewModelScope.launch {
            communityRepository.observeGameUpdates()
                .catch { GameUpdateErrorHandler(this@LauncherViewModel).invoke(this, it) }
                .collect(GameUpdateCollector(this@LauncherViewModel, app))
        }
        viewModelScope.launch {
            communityRepository.observeShopItems()
                .catch { ShopItemErrorHandler(this@LauncherViewModel).invoke(this, it) }
                .collect(ShopItemCollector(this@LauncherViewModel, app))
        }
        viewModelScope.launch {
            communityRepository.observeBroadcastNotifications()
                .catch { BroadcastErrorHandler(this@LauncherViewModel).invoke(this, it) }
                .collect(BroadcastCollector(this@LauncherViewModel, app))
        }
        viewModelScope.launch {
            // The signed-in buyer's orders; a status change to approved or rejected alerts.
            authStateFlow(Firebase.auth).transformLatest(UserOrdersTransform(this@LauncherViewModel))
                .catch(OrdersNotificationErrorHandler(this@LauncherViewModel))
                .collect(OrdersSnapshotCollector(this@LauncherViewModel, app))
        }
        viewModelScope.launch {
            // pendingSeen holds the ids of the previous snapshot, and lastNotifiedOrderId stops
            // the same order from being announced twice in a row. Both live only in this
            // coroutine.
            var lastNotifiedOrderId: String? = null
            var pendingSeen = setOf<String>()
            authStateFlow(Firebase.auth).transformLatest { user ->
                if (user == null) {
                    emit(StaffRole.PLAYER)
                } else {
                    emitAll(
                        com.example.auth.cachedStaffRoleFlow(user).catch {
                            val firestoreError = unwrapFirestoreException(it)
                            if (firestoreError == null && it is CancellationException) throw it
                            Log.w("LauncherVM", "Firebase role observer error", firestoreError ?: it)
                            emit(StaffRole.PLAYER)
                        }
                    )
                }
            }.catch {
                val firestoreError = unwrapFirestoreException(it)
                if (firestoreError == null && it is CancellationException) throw it
                Log.w("LauncherVM", "Firebase role observer error", firestoreError ?: it)
                emit(StaffRole.PLAYER)
            }.collectLatest { role ->
                // A new role stops the previous role's order listener.
                if (!role.canManageOrders) {
                    // Dropping the seen set means that when a staff role returns, every pending
                    // order counts as new again.
                    pendingSeen = emptySet()
                    return@collectLatest
                }
                extendedRepository.observePendingCodmOrders()
                    .catch { Log.w("LauncherVM", "Pending orders listener error", it) }
                    .collect { orders ->
                        val pendingIds = orders.map { it.id }.toSet()
                        // Example: previous ids {a, b} and a snapshot [b, c, d] give new orders
                        // [c, d]; pendingSeen becomes {b, c, d} and only c is announced. On the
                        // first snapshot every listed order is new.
                        val newOrders = orders.filter { it.id !in pendingSeen }
                        pendingSeen = pendingIds
                        newOrders.firstOrNull()?.let {
                            if (it.id != lastNotifiedOrderId) {
                                lastNotifiedOrderId = it.id
                                _uiState.update { state ->
                                    state.copy(
                                        hasUnreadOrders = true,
                                        inAppAlertBanner = InAppNotificationBanner(
                                            title = "Neue Bestellung",
                                            body = "${it.survivorName}: ${it.itemTitle} · ${it.amountDinar} DT",
                                            targetTab = HubTab.ORDERS,
                                        )
                                    )
                                }
                                // Keyed by the order id with a pending_ prefix; the notifications
                                // preference is passed along, not checked here.
                                LauncherNotificationHelper.notifyOrderStatus(
                                    app,
                                    "pending_${it.id}",
                                    "Neue Bestellung: ${it.itemTitle}",
                                    "${it.survivorName} · ${it.amountDinar} DT",
                                    _uiState.value.notificationsEnabled,
                                )
                            }
                        }
                    }
            }
        }
    }

    /**
     * Walks the cause chain, starting with error itself, and returns the first
     * FirebaseFirestoreException, or null when the chain ends without one.
     */
    internal fun unwrapFirestoreException(error: Throwable): FirebaseFirestoreException? =
        generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()

    fun shouldPromptNotificationPermission(): Boolean =
        !prefs.hasPromptedNotificationPermission()

    fun markNotificationPermissionPrompted() {
        prefs.setPromptedNotificationPermission(true)
    }

    fun toggleNotifications() {
        setNotificationsEnabled(!_uiState.value.notificationsEnabled)
    }

    fun handleNotificationTarget(target: String?) {
        // Unknown or null targets are ignored.
        when (target) {
            "orders" -> openHub(HubTab.ORDERS)
            "updates" -> openHub(HubTab.UPDATES)
            "launcher_update" -> openUpdateDialog()
            "shop" -> openHub(HubTab.SHOP)
        }
    }

    private fun checkIsOnline(): Boolean {
        // No active network, or no capabilities for it, counts as offline; otherwise only the
        // INTERNET capability decides.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun refreshServerStatus(manual: Boolean) {
        // Only manual refreshes pass the firewall check under status_refresh; the network callback
        // and retryConnection send false.
        if (manual && !firewallManager.allowManualAction("status_refresh")) return
        viewModelScope.launch {
            if (_uiState.value.isOffline) {
                _serverStatus.update { it.copy(isChecking = false, isOnline = false, latencyMs = null) }
                return@launch
            }
            // isChecking is set before the fetch so the UI can show progress until the result
            // replaces the whole state.
            _serverStatus.update { it.copy(isChecking = true) }
            _serverStatus.value = statusRepository.fetchStatus()
        }
    }

    fun switchAccountAfterBan() {
        // With the session cleared, evaluateCurrentBan sets activeBan to null and emits nothing,
        // so the return to login is sent explicitly.
        prefs.clearLaunchPayload()
        _uiState.update { it.copy(savedSession = null) }
        evaluateCurrentBan()
        _webCommands.tryEmit(WebCommand.RETURN_TO_LOGIN)
    }

    fun playOffline(survivorName: String = "") {
        _uiState.update {
            it.copy(
                isLoading = true,
                errorDescription = null,
                showControlSheet = false,
                showFirewallSheet = false,
                showExitDialog = false
            )
        }
        _webCommands.tryEmit(WebCommand.PLAY_OFFLINE)
    }

    fun playOnline() {
        _uiState.update {
            it.copy(
                isLoading = true,
                errorDescription = null,
                showControlSheet = false,
                showFirewallSheet = false,
                showExitDialog = false
            )
        }
        _webCommands.tryEmit(WebCommand.PLAY_ONLINE)
    }

    /**
     * Signs out of Firebase and the game account, forgets the saved game session and sends the
     * page back to login with its cookies cleared.
     */
    fun logout() {
        Firebase.auth.signOut()
        // Game-account sign-out suspends, so it runs in a coroutine; the remaining steps do not
        // wait for it.
        viewModelScope.launch { GameAccountStore.signOut() }
        prefs.clearLaunchPayload()
        _uiState.update {
            it.copy(savedSession = null, showControlSheet = false, showFirewallSheet = false, showHubSheet = false)
        }
        // Re-evaluating with no session clears activeBan.
        evaluateCurrentBan()
        _webCommands.tryEmit(WebCommand.KICK_TO_LOGIN)
    }

    /** Opens the app's store listing, in the browser when no store app is installed. */
    fun openPlayStoreListing() {
        val app = getApplication<Application>()
        // Throws ActivityNotFoundException when nothing handles the URI. The market scheme is
        // tried first; a failure of the web fallback is swallowed.
        fun open(uri: String) = app.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        try {
            open("market://details?id=${app.packageName}")
        } catch (e: ActivityNotFoundException) {
            runCatching { open("https://play.google.com/store/apps/details?id=${app.packageName}") }
        }
    }

    /**
     * Reads the published release once: a release that was not dismissed, or a mandatory one,
     * opens the update dialog, and a new one is notified.
     */
    fun checkForUpdates() {
        _uiState.update { it.copy(showControlSheet = false) }
        // take(1) reads a single release and then stops the listener; ReleaseCollector handles
        // that one value.
        viewModelScope.launch {
            communityRepository.observeLatestLauncherRelease()
                .take(1)
                .catch { ReleaseErrorHandler(this@LauncherViewModel).invoke(this, it) }
                .collect(ReleaseCollector(this@LauncherViewModel, getApplication()))
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorDescription = null) }
    }

    /** Checks connectivity and the server again, then reloads the page. */
    fun retryConnection() {
        // Connectivity is re-read first so the status refresh does not act on a stale offline
        // flag. reloadPage still needs the firewall check unless an error is shown.
        _uiState.update { it.copy(isOffline = !checkIsOnline()) }
        refreshServerStatus(false)
        reloadPage()
    }

    fun setGraphicsPreset(preset: GraphicsPreset) {
        LauncherPrefsStore.setGraphicsPreset(getApplication(), preset)
    }

    /**
     * Set when an update download starts: the APK is then installed from the browser, which
     * needs the "install unknown apps" setting.
     */
    var pendingInstallUnknownAppsSettings = false
        /**
         * Readable from outside, but only markPendingInstallUnknownAppsSettings sets it.
         */
        private set

    fun markPendingInstallUnknownAppsSettings() {
        pendingInstallUnknownAppsSettings = true
    }

    /** The hub's refresh: the server status it shows is fetched again. */
    fun refreshHub() {
        // Counts as a manual refresh, so it goes through the firewall check.
        refreshServerStatus(true)
    }

    internal suspend fun syncLivePresenceNow() {
        val user = Firebase.auth.currentUser ?: return
        val url = _uiState.value.currentUrl
        val isOfflineGame = url.startsWith("https://app.example/_z4k_offline.html")
        // Skipped on the offline game page or while offline, as well as when signed out.
        if (isOfflineGame || _uiState.value.isOffline) return
        val inGame = _uiState.value.isInGame
        val session = _uiState.value.savedSession
        // Name order: saved session username, then the Firebase display name, then the part of the
        // email before '@', then the literal fallback. Example: no session, a blank display name
        // and an email whose local part is user42 give user42.
        val displayName = user.displayName?.trim()?.takeIf { it.isNotBlank() }
            ?: user.email?.substringBefore('@')?.trim()?.takeIf { it.isNotBlank() }
            ?: "Survivor"
        // The online ping is sent before the presence record, both with the same inGame flag.
        communityRepository.syncOnlinePing(inGame = inGame)
        communityRepository.syncPlayerPresence(
            survivorName = session?.username?.takeIf { it.isNotBlank() } ?: displayName,
            room = session?.room.orEmpty(),
            baseName = session?.baseName.orEmpty(),
            inGame = inGame,
        )
    }

    override fun onCleared() {
        super.onCleared()
        // An open dialog is cancelled so its JsResult is not left unanswered. Unregistering is
        // wrapped because it throws when registration failed in init.
        _uiState.value.jsDialog?.result?.cancel()
        runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
    }

    companion object
}

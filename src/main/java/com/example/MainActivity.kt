/*
 * Runs the game launcher as one activity. It sets up the two stores, hands any notification-launch
 * intent to the view model, and builds a Compose screen that stacks a game WebView, an overlay UI,
 * an optional hub sheet and an account sign-in dialog. State from the view model's flows and from
 * LauncherPrefsStore flows into the composition. Derived values, such as the shown player count
 * and a JSON snapshot of launcher state, are recomputed only when their inputs change and are
 * passed to the WebView. User actions from the WebView, overlay and hub come back as view-model
 * calls. The back key closes the topmost open surface before it offers to exit.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.auth.GameAccountStore
import com.example.data.ApkReleaseUploader
import com.example.data.LauncherPrefsStore
import com.example.notifications.LauncherNotificationHelper
import com.example.ui.CommunityHubSheet
import com.example.ui.GameDbAccountLoginSection
import com.example.ui.GameOverlayUi
import com.example.ui.HubTab
import com.example.ui.LocalLauncherStrings
import com.example.ui.LauncherUiState
import com.example.ui.LauncherViewModel
import com.example.ui.stringsFor
import com.example.ui.theme.Zombie4KillTheme
import com.example.webview.GameWebView
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same LauncherViewModel instance survives configuration
     * changes, while the composition is rebuilt around it.
     */
    val viewModel: LauncherViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars use the same colour with the dark style, so system icons are drawn light
        // against it, and content is laid out behind the bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.parseColor("#050000")),
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#050000")),
        )
        // Both stores are initialized before setContent, so they are ready before the content
        // starts collecting LauncherPrefsStore.state.
        LauncherPrefsStore.init(this)
        GameAccountStore.init(this)
        // Handles the intent that created the activity. Intents delivered later to a running
        // instance go through onNewIntent instead.
        handleLaunchIntent(intent)
        setContent {
            // The State holder is kept alongside the delegated value so the effects below can
            // receive the holder itself and read the current state when they run, instead of a
            // snapshot captured at composition time.
            val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
            val uiState by uiStateHolder
            val serverStatus by viewModel.serverStatus.collectAsStateWithLifecycle()
            val firewallState by viewModel.firewallState.collectAsStateWithLifecycle()
            val localPrefs by LauncherPrefsStore.state.collectAsStateWithLifecycle()
            // The strings table is rebuilt only when the language changes, not on every preference
            // update.
            val strings = remember(localPrefs.language) { stringsFor(localPrefs.language) }
            // Plain remember, not rememberSaveable, so an open sign-in dialog does not survive
            // activity recreation.
            var showDbLoginDialog by remember { mutableStateOf(false) }
            // Filled in by the WebView's onWebViewReady callback.
            var webViewRef by remember { mutableStateOf<WebView?>(null) }
            // A grant always turns notifications on. A denial turns them off only on API 33 and
            // above; on older versions a denial leaves the setting unchanged.
            val notificationPermissionLauncher =
                rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { granted ->
                    if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        viewModel.setNotificationsEnabled(false)
                    } else if (granted) {
                        viewModel.setNotificationsEnabled(true)
                    }
                }

            // Keyed on Unit, so it runs once when this content enters composition and is not
            // restarted by recomposition.
            LaunchedEffect(Unit) {
                NotificationPermissionEffect(this@MainActivity, notificationPermissionLauncher, uiStateHolder)()
            }

            // Restarts each time isImmersiveMode flips, cancelling the previous run, and reads the
            // latest state through the holder.
            LaunchedEffect(uiState.isImmersiveMode) {
                ImmersiveModeEffect(this@MainActivity, uiStateHolder)()
            }

            BackHandler {
                // Only the first matching branch runs, so one back press closes one surface. A
                // mandatory update dialog skips the first branch and falls through. With nothing
                // else open, the press reaches the else branch and shows the exit dialog. A
                // pending JS dialog is resolved as cancelled.
                when {
                    uiState.showUpdateDialog && uiState.availableRelease?.mandatory != true -> viewModel.dismissUpdateDialog()
                    uiState.showHubSheet -> viewModel.closeHub()
                    uiState.showFirewallSheet -> viewModel.setShowFirewallSheet(false)
                    uiState.showControlSheet -> viewModel.setShowControlSheet(false)
                    uiState.jsDialog != null -> viewModel.resolveJsDialog(false)
                    uiState.showExitDialog -> viewModel.setShowExitDialog(false)
                    else -> {
                        viewModel.setShowExitDialog(true)
                    }
                }
            }

            // Reads viewModel.uiState.value at click time rather than the captured uiState, so
            // rapid clicks see the latest flag.
            val handleToggleNotifications = {
                val nextEnabled = !viewModel.uiState.value.notificationsEnabled
                if (nextEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !LauncherNotificationHelper.hasPermission(this@MainActivity)
                ) {
                    // When enabling on API 33 and above without the permission, the setting is not
                    // toggled here. The permission launcher's result callback sets it instead.
                    viewModel.markNotificationPermissionPrompted()
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    viewModel.toggleNotifications()
                }
            }

            // Shown player count: the larger of the server count and active launcher members.
            val effectivePlayersOnline = remember(
                uiState.isOffline,
                uiState.activeLauncherMembers,
                serverStatus.playersOnline,
                serverStatus.isOnline,
            ) {
                val playersOnline = serverStatus.playersOnline
                // Examples: offline gives null. Server count 3 with 5 launcher members gives 5. No
                // server count but the server online gives the member count, even 0. Server
                // offline with 2 members gives 2. Server offline with 0 members gives null.
                when {
                    uiState.isOffline -> null
                    playersOnline != null -> maxOf(
                        playersOnline,
                        uiState.activeLauncherMembers,
                    )
                    serverStatus.isOnline -> uiState.activeLauncherMembers
                    uiState.activeLauncherMembers > 0 -> uiState.activeLauncherMembers
                    else -> null
                }
            }
            // The overlay, hub and JSON snapshot all read this copy, so they show the same player
            // count.
            val effectiveServerStatus = remember(serverStatus, effectivePlayersOnline) {
                serverStatus.copy(playersOnline = effectivePlayersOnline)
            }

            // Rebuilt only when one of the four keys changes. Nullable values are written as
            // JSONObject.NULL, because org.json's put with a Kotlin null removes the key; this way
            // every key is always present. versionName and versionCode are literals here, not read
            // from the package.
            val launcherStateJson = remember(uiState, effectiveServerStatus, firewallState, localPrefs) {
                JSONObject().apply {
                    put("isOffline", uiState.isOffline)
                    put("serverOnline", effectiveServerStatus.isOnline)
                    put("dbConnected", effectiveServerStatus.dbConnected)
                    put("isChecking", effectiveServerStatus.isChecking)
                    put("latencyMs", effectiveServerStatus.latencyMs ?: JSONObject.NULL)
                    put("playersOnline", effectiveServerStatus.playersOnline ?: JSONObject.NULL)
                    put("activeRooms", effectiveServerStatus.activeRooms ?: JSONObject.NULL)
                    put("firewallEnabled", firewallState.firewallEnabled)
                    put("antiDdosEnabled", firewallState.antiDdosEnabled)
                    put("blockedRequests", firewallState.blockedRequests)
                    put("notificationsEnabled", uiState.notificationsEnabled)
                    put("hasUnreadUpdates", uiState.hasUnreadUpdates)
                    put("hasUnreadShop", uiState.hasUnreadShop)
                    put("isAuthenticated", uiState.isAuthenticated)
                    // The three permission flags come from the staff role's own properties, and
                    // staffRole carries its raw value.
                    put("isAdmin", uiState.staffRole.canAccessAdminPanel)
                    put("canManageOrders", uiState.staffRole.canManageOrders)
                    put("canUseKeygenAndFirewall", uiState.staffRole.canUseKeygenAndFirewall)
                    put("staffRole", uiState.staffRole.raw)
                    put("staffRoleLabel", uiState.staffRole.label(localPrefs.language))
                    put("gameUsername", uiState.gameUsername ?: JSONObject.NULL)
                    put("graphicsPreset", localPrefs.graphicsPreset.key)
                    put("fpsCap", localPrefs.graphicsPreset.fpsCap)
                    put("language", localPrefs.language.code)
                    put("bloodEffectsEnabled", localPrefs.bloodEffectsEnabled)
                    put("zombie3dSpinEnabled", localPrefs.zombie3dSpinEnabled)
                    put("versionName", "1.0")
                    put("versionCode", 1)

                    // availableRelease is either a nested object or JSON null. Its fileSizeText is
                    // formatted by ApkReleaseUploader.formatFileSize, or null when the size is
                    // unknown.
                    val update = uiState.availableRelease
                    if (update != null) {
                        val updatePayload = JSONObject().apply {
                            put("versionName", update.versionName)
                            put("versionCode", update.versionCode)
                            put("title", update.title)
                            put("mandatory", update.mandatory)
                            put("fileSizeText", update.fileSizeBytes?.let { size ->
                                ApkReleaseUploader.formatFileSize(size)
                            } ?: JSONObject.NULL)
                        }
                        put("availableRelease", updatePayload)
                    } else {
                        put("availableRelease", JSONObject.NULL)
                    }
                }.toString()
            }

            Zombie4KillTheme {
                // The layout direction comes from the strings table, so choosing a right-to-left
                // language mirrors the whole layout beneath.
                CompositionLocalProvider(
                    LocalLauncherStrings provides strings,
                    LocalLayoutDirection provides strings.layoutDirection,
                ) {
                    // Children draw in order: the WebView at the bottom, the overlay above it,
                    // then the hub sheet and sign-in dialog when shown.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // In onOpenHubRequested, any tab key not listed, including a misspelt one,
                        // opens the Updates tab. Notification toggling and cache clearing share
                        // the same handlers as the overlay, so both entry points behave alike.
                        GameWebView(
                            modifier = Modifier.fillMaxSize(),
                            keepScreenOn = uiState.keepScreenOn,
                            isAdmin = uiState.staffRole.canAccessAdminPanel,
                            launcherStateJson = launcherStateJson,
                            firewallManager = viewModel.firewallManager,
                            webCommands = viewModel.webCommands,
                            onPageStarted = OnPageStartedHandler(viewModel),
                            onProgressChanged = OnProgressChangedHandler(viewModel),
                            onPageFinished = OnPageFinishedHandler(viewModel),
                            onPageError = OnPageErrorHandler(viewModel),
                            onPayloadSaved = OnLaunchPayloadSavedRef(viewModel),
                            onJsDialog = ShowJsDialogAction(viewModel),
                            onPlayOnlineRequested = PlayOnlineRef(viewModel),
                            onPlayOfflineRequested = PlayOfflineRef(viewModel),
                            onReturnToLauncherRequested = ReturnToLoginRef(viewModel),
                            onOpenHubRequested = { tabKey ->
                                val tab = when (tabKey) {
                                    "admin" -> HubTab.ADMIN
                                    "arena" -> HubTab.ARENA
                                    "orders" -> HubTab.ORDERS
                                    "shop" -> HubTab.SHOP
                                    "tools" -> HubTab.TOOLS
                                    "about" -> HubTab.ABOUT
                                    "social" -> HubTab.SOCIAL
                                    "roster" -> HubTab.ROSTER
                                    else -> HubTab.UPDATES
                                }
                                viewModel.openHub(tab)
                            },
                            onOpenFirewallRequested = { viewModel.setShowFirewallSheet(true) },
                            onOpenControlsRequested = { viewModel.setShowControlSheet(true) },
                            onOpenUpdateDialogRequested = OpenUpdateDialogAction(viewModel),
                            onToggleNotificationsRequested = handleToggleNotifications,
                            onRefreshStatusRequested = { viewModel.refreshServerStatus(true) },
                            onClearCacheRequested = ClearCacheAndReloadAction(viewModel),
                            onOpenAccountSignInRequested = { showDbLoginDialog = true },
                            onOpenAdminKeygenRequested = OpenAdminKeygenRef(viewModel),
                            onWebViewReady = { webViewRef = it },
                        )

                        // The overlay receives effectiveServerStatus, not the raw status, so its
                        // player count matches the one sent to the page. onExitApp finishes this
                        // activity directly.
                        GameOverlayUi(
                            uiState = uiState,
                            serverStatus = effectiveServerStatus,
                            firewallState = firewallState,
                            onOpenControlPanel = { viewModel.setShowControlSheet(true) },
                            onCloseControlPanel = { viewModel.setShowControlSheet(false) },
                            onOpenFirewall = { viewModel.setShowFirewallSheet(true) },
                            onCloseFirewall = { viewModel.setShowFirewallSheet(false) },
                            onOpenHub = OpenHubAction(viewModel),
                            onRefreshStatus = { viewModel.refreshServerStatus(true) },
                            onPlayOnline = viewModel::playOnline,
                            onToggleFirewall = ToggleFirewallAction(viewModel),
                            onToggleAntiDdos = ToggleAntiDdosAction(viewModel),
                            onClearFirewallLogs = ClearFirewallLogsAction(viewModel),
                            onToggleImmersiveMode = ToggleImmersiveModeAction(viewModel),
                            onPlayOffline = { viewModel.playOffline() },
                            onToggleKeepScreenOn = ToggleKeepScreenOnAction(viewModel),
                            onClearCache = ClearCacheAndReloadAction(viewModel),
                            onLogout = viewModel::logout,
                            onRateApp = viewModel::openPlayStoreListing,
                            onToggleNotifications = handleToggleNotifications,
                            onCheckForUpdates = viewModel::checkForUpdates,
                            onOpenUpdateDialog = OpenUpdateDialogAction(viewModel),
                            onDismissUpdateDialog = DismissUpdateDialogAction(viewModel),
                            onOpenReleaseUrl = OpenSafeUpdateUrlAction(this@MainActivity),
                            onUpdateDownloadStarted = viewModel::markPendingInstallUnknownAppsSettings,
                            onConfirmJsDialog = { viewModel.resolveJsDialog(true) },
                            onCancelJsDialog = { viewModel.resolveJsDialog(false) },
                            onDismissExitDialog = { viewModel.setShowExitDialog(false) },
                            onExitApp = { finish() },
                            onGraphicsPresetChange = viewModel::setGraphicsPreset,
                            onDismissError = viewModel::clearError,
                            onRetryConnection = viewModel::retryConnection,
                            onReload = ReloadPageAction(viewModel),
                            onReturnToLogin = ReturnToLoginAction(viewModel),
                            onOpenAdminKeygen = OpenAdminKeygenAction(viewModel),
                            onToggleStrictDomainLock = ToggleStrictDomainLockAction(viewModel),
                            onApplyLiveUpdate = ApplyLiveLauncherUpdateAction(viewModel),
                            onInAppBannerClick = InAppBannerClickAction(viewModel),
                            onDismissInAppBanner = DismissInAppBannerRef(viewModel),
                            onSwitchAccount = SwitchAccountAfterBanRef(viewModel),
                            onDismissReconnectNotice = DismissReconnectNoticeRef(viewModel),
                        )

                        // The hub sheet is composed only while showHubSheet is set. Its play
                        // actions close the hub before starting play, and the username falls back
                        // to the saved session's when no game username is set.
                        if (uiState.showHubSheet) {
                            val currentHubTab = uiState.hubInitialTab
                            CommunityHubSheet(
                                initialTab = currentHubTab,
                                linkedUsername = uiState.gameUsername ?: uiState.savedSession?.username,
                                staffRole = uiState.staffRole,
                                serverStatus = effectiveServerStatus,
                                onPlayOnline = {
                                    viewModel.closeHub()
                                    viewModel.playOnline()
                                },
                                onPlayOffline = {
                                    viewModel.closeHub()
                                    viewModel.playOffline()
                                },
                                onClose = CloseHubRef(viewModel),
                                onRefresh = viewModel::refreshHub,
                                onRequireSignIn = { showDbLoginDialog = true },
                            )
                        }

                        // The confirm button is empty because sign-in completes inside
                        // GameDbAccountLoginSection. onSignedIn closes the dialog and shows a
                        // toast only for a non-blank username. The Firebase user is read each time
                        // this content recomposes.
                        if (showDbLoginDialog) {
                            AlertDialog(
                                onDismissRequest = { showDbLoginDialog = false },
                                confirmButton = {},
                                dismissButton = {
                                    TextButton(onClick = { showDbLoginDialog = false }) {
                                        Text(strings.cancel)
                                    }
                                },
                                text = {
                                    GameDbAccountLoginSection(
                                        isFirebaseAuthenticated = Firebase.auth.currentUser != null,
                                        onSignedIn = { username ->
                                            showDbLoginDialog = false
                                            if (username.isNotBlank()) {
                                                Toast.makeText(this@MainActivity, "✓ $username", Toast.LENGTH_SHORT).show()
                                            }
                                        },
                                    )
                                },
                                containerColor = MaterialTheme.colorScheme.surface,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * setIntent replaces the activity's stored intent, so later getIntent calls return this one
     * rather than the original.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    /** The launcher state held by a State that the content collected. */
    fun currentUiState(state: State<*>): LauncherUiState = state.value as LauncherUiState

    fun handleLaunchIntent(intent: Intent?) {
        // Returns early when there is no intent or no open_hub_tab extra.
        val tabKey = intent?.getStringExtra("open_hub_tab") ?: return
        // Removing the extra means that handling the same Intent object again finds nothing and
        // does not retarget the hub.
        intent.removeExtra("open_hub_tab")
        viewModel.handleNotificationTarget(tabKey)
    }

    fun openSafeUpdateUrl(rawUrl: String) {
        val url = rawUrl.trim()
        if (!url.startsWith("https://")) {
            Toast.makeText(this, getString(R.string.update_open_link_error), Toast.LENGTH_SHORT).show()
            return
        }
        // runCatching turns a failed startActivity, for example when no app can handle the link,
        // into the same error toast instead of a crash.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.onFailure {
            Toast.makeText(this, getString(R.string.update_open_link_error), Toast.LENGTH_SHORT).show()
        }
    }
}

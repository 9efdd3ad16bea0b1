/*
 * Tests MainActivity end to end under Robolectric: AppTestHost sets up the servers, settings and
 * network before the compose rule launches the activity. Each test drives the app the way the
 * WebView, the page's Z4KBridge calls, the user's taps or other accounts would, then checks the
 * view model's state, saved preferences, the shadow WebView's loads and scripts, and the intents
 * started. Effects run on the main dispatcher, so waitForIdle and waitUntil see coroutine results
 * on the thread the assertions read from. Data written through CommunityRepository or straight to
 * Firestore reaches the app asynchronously, so tests wait for its effect with waitUntil before
 * asserting.
 */
package com.example

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.webkit.JsResult
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.example.auth.GameAccountStore
import com.example.data.CommunityRepository
import com.example.data.LauncherPreferences
import com.example.data.LauncherPrefsStore
import com.example.model.BanTargetType
import com.example.model.ReconnectScope
import com.example.model.StaffRole
import com.example.ui.HubTab
import com.example.ui.stringsFor
import com.example.webview.interceptLocalAssetRequest
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The launcher screen: MainActivity, the overlay, the game WebView and its bridge. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val host = AppTestHost()
    // Effects run on the main thread, as on a device (the test default resumes them where they left off).
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * host runs outside the activity rule, so the server URLs exist before MainActivity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val vm get() = compose.activity.viewModel
    /**
     * The latest value of the view model's state, read again on each access.
     */
    private val state get() = vm.uiState.value
    /**
     * Looked up on every access, so after a renderer crash it returns the replacement WebView.
     */
    private val web: WebView get() = findWebView(compose.activity.window.decorView)!!
    private val launcher = "https://app.example/_z4k_launcher.html"
    private val offline = "https://app.example/_z4k_offline.html"

    /**
     * Calls the client on the UI thread as a WebView would, then waits so the app's response, such
     * as its state push, is done before the test reads it.
     */
    private fun page(finished: String) = compose.runOnUiThread { shadowOf(web).webViewClient.onPageFinished(web, finished) }.also { compose.waitForIdle() }
    private fun bridge(name: String, vararg args: String) {
        val bridge = shadowOf(web).getJavascriptInterface("Z4KBridge")
        // Reflection takes the first method with this name and passes args as given, so the call
        // must match that method's parameter count.
        bridge.javaClass.methods.first { it.name == name }.invoke(bridge, *args)
        compose.waitForIdle()
    }
    private fun tag(tag: String) {
        // Runs the node's click action directly, without touch input, then waits for what it
        // triggers.
        compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }
    /**
     * Only loadUrl calls count here; a page loaded with loadDataWithBaseURL leaves this null.
     */
    private fun loaded() = shadowOf(web).lastLoadedUrl
    /** The last link opened outside the app (the permission prompt is started too). */
    private fun viewed() = generateSequence { shadowOf(compose.activity.application).nextStartedActivity }
        .lastOrNull { it.action == android.content.Intent.ACTION_VIEW }?.dataString
    /**
     * A repository on the default database, named explicitly.
     */
    private fun repo() = CommunityRepository(FirebaseFirestore.getInstance("(default)"))

    @Test
    fun startLoadsTheLauncherPageServesItsAssetsAndChecksTheServer() {
        // The launcher page is loaded as data with the launcher URL as its base URL.
        assertEquals(launcher, shadowOf(web).lastLoadDataWithBaseURL.baseUrl)
        val nm = compose.activity.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel("z4k_launcher_updates"))
        // The server check runs against the API server AppTestHost started.
        compose.waitUntil(5_000) { vm.serverStatus.value.isOnline }
        compose.onNodeWithText("Online").assertIsDisplayed()
        fun served(path: String, admin: Boolean = false) =
            interceptLocalAssetRequest(compose.activity, Uri.parse("https://app.example$path"), admin, false)
        assertEquals("image/png", served("/_z4k_logo.png")!!.mimeType)
        assertEquals("application/javascript", served("/graphics/z4k-physics.js")!!.mimeType)
        assertEquals("text/html", served("/_z4k_launcher.html")!!.mimeType)
        // The physics script is served only from its own path, not from another folder.
        assertNull(served("/x/z4k-physics.js"))
        // The keygen page is refused to non-admins.
        assertEquals(403, served("/_z4k_admin_keygen.html")!!.statusCode)
        assertEquals(200, served("/_z4k_admin_keygen.html", admin = true)!!.statusCode)
    }

    @Test
    fun theLauncherPageGetsTheStateAndItsBridgeCallsReachTheApp() {
        compose.waitUntil(5_000) { vm.serverStatus.value.isOnline }
        page(launcher)
        // The failure message shows the whole pushed script.
        val pushed = shadowOf(web).lastEvaluatedJavascript
        assertTrue(pushed, pushed.contains("window.z4kUpdateLauncherState(") && pushed.contains("\"serverOnline\":true"))
        assertFalse(state.isLoading)

        // The user becomes the saved session's username and the room is kept in the preferences.
        bridge("saveLaunchPayload", """{"zdb_user":"Ann","zdb_token":"t1","zdb_room":"R9","__zQ9d":"dev1"}""")
        assertEquals("Ann", state.savedSession?.username)
        assertEquals("R9", LauncherPreferences(compose.activity).getLastLaunchPayload()?.room)

        bridge("playOnline")
        assertEquals("https://app.example/index.html", loaded())
        // The WebView starting the game page marks the player as in game.
        compose.runOnUiThread { shadowOf(web).webViewClient.onPageStarted(web, loaded(), null) }
        assertTrue(state.isInGame)

        // The name is passed with spaces around it.
        bridge("playOffline", "  Zed  ")
        // The offline page loads once the service-worker cleanup script has run.
        compose.runOnUiThread { shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(null) }
        // The offline page is loaded by URL, not as data.
        assertEquals(offline, loaded())
        page(offline)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("__z4kBootOffline"))
        // During the offline session the game's API answers locally.
        val api = interceptLocalAssetRequest(compose.activity, Uri.parse("https://app.example/api/api.php"), false, true)
        assertTrue(api!!.data.readBytes().decodeToString().contains("\"offline\":true"))

        bridge("returnToLauncher")
        assertEquals(launcher, shadowOf(web).lastLoadDataWithBaseURL.baseUrl)
        page(launcher)
        // The auth step is reset before the state push.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("z4kUpdateLauncherState"))

        // A padded, mixed-case tab name still opens the Shop tab.
        bridge("openHub", " Shop ")
        assertTrue(state.showHubSheet)
        assertEquals(HubTab.SHOP, state.hubInitialTab)
        compose.onNodeWithTag("hub_sheet").assertIsDisplayed()
        // A tab the role may not open falls back to Updates.
        bridge("openAdmin")
        assertEquals(HubTab.UPDATES, state.hubInitialTab)

        // The bridge call shows the game account dialog.
        bridge("openAccountSignIn")
        compose.onNodeWithTag("game_db_login_button").assertExists()
    }

    @Test
    fun controlSheetActionsAndThrottle() {
        // The control sheet is opened again before each of its actions.
        tag("overlay_menu")
        assertTrue(state.showControlSheet)
        tag("control_immersive")
        assertTrue(state.isImmersiveMode)
        assertTrue(LauncherPreferences(compose.activity).isImmersiveMode)
        tag("overlay_menu")
        tag("control_keep_screen_on")
        // Keep-screen-on starts enabled, so one toggle turns it off.
        assertFalse(web.keepScreenOn)
        tag("overlay_menu")
        tag("control_rate_app")
        // Rating opens the app's store page by package name.
        assertEquals("market://details?id=com.example", viewed())

        // Manual reloads: four in five seconds with anti-DDoS on, then refused, unless an error shows.
        val before = shadowOf(web).lastLoadDataWithBaseURL
        // waitForIdle between reloads lets each one finish before the next is counted.
        repeat(4) { vm.reloadPage(); compose.waitForIdle() }
        assertEquals(0, vm.firewallState.value.rateLimitedCount)
        vm.reloadPage()
        assertEquals(1, vm.firewallState.value.rateLimitedCount)
        // The reloads did load the page again: the last data load is a new one.
        assertTrue(before !== shadowOf(web).lastLoadDataWithBaseURL)
        // A main-frame load error on the launcher URL.
        compose.runOnUiThread { shadowOf(web).webViewClient.onReceivedError(web, mainFrame(launcher + "?x"), null) }
        compose.waitForIdle()
        assertEquals("Network error", state.errorDescription)
        // Retry from the error screen is not refused: the rate-limited count stays at one.
        tag("error_retry")
        assertNull(state.errorDescription)
        assertEquals(1, vm.firewallState.value.rateLimitedCount)
    }

    @Test
    fun backClosesTheTopLayerThenAsksToExit() {
        // Back is sent on the UI thread, as a key press would arrive, then the test waits for the
        // app to react.
        fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }.also { compose.waitForIdle() }
        vm.openHub(HubTab.UPDATES)
        vm.setShowControlSheet(true)
        compose.waitForIdle()
        // The hub, opened last, closes first and leaves the control sheet open.
        back()
        assertFalse(state.showHubSheet)
        assertTrue(state.showControlSheet)
        back()
        assertFalse(state.showControlSheet)
        back()
        assertTrue(state.showExitDialog)
        back()
        assertFalse(state.showExitDialog)
        // Back again shows the exit dialog, whose quit button finishes the activity.
        back()
        tag("exit_quit")
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun jsDialogsAreAnsweredOnce() {
        var answer: Boolean? = null
        // The receiver records what the app answered the page's dialog.
        val result = object : JsResult(JsResult.ResultReceiver { answer = it.result }) {}
        compose.runOnUiThread { shadowOf(web).webChromeClient.onJsConfirm(web, launcher, "Sure?", result) }
        compose.waitForIdle()
        compose.onNodeWithText("Sure?").assertIsDisplayed()
        tag("js_ok")
        // Tapping OK confirms the dialog and clears it from the state.
        assertEquals(true, answer)
        assertNull(state.jsDialog)
    }

    @Test
    fun firewallAndKeygenNeedTheirRole() {
        // Without a role the firewall sheet stays closed and the keygen page is not loaded.
        bridge("openFirewall")
        assertFalse(state.showFirewallSheet)
        bridge("openAdminKeygen")
        assertEquals(null, loaded())
        signIn("owner@mail.example")
        // The account signed in here is the one the test expects to get a role with keygen and
        // firewall access.
        compose.waitUntil(5_000) { state.staffRole.canUseKeygenAndFirewall }
        bridge("openFirewall")
        tag("strict_domain_toggle")
        // The toggle's new value is also kept in the preferences.
        assertTrue(vm.firewallState.value.strictDomainLock)
        assertTrue(LauncherPreferences(compose.activity).isStrictDomainLock)
        // A blocked subresource gets an empty 403.
        val blocked = shadowOf(web).webViewClient.shouldInterceptRequest(web, mainFrame("https://cdn.example/a.js"))
        assertEquals(403, blocked!!.statusCode)
        bridge("openAdminKeygen")
        // The keygen page is loaded as data once the role allows it.
        compose.waitUntil(5_000) { shadowOf(web).lastLoadDataWithBaseURL.baseUrl.endsWith("_z4k_admin_keygen.html") }
    }

    @Test
    fun updateDialogOpensHttpsLinksOnlyAndAMandatoryOneStays() {
        signIn("owner@mail.example")
        // Published through the repository by the signed-in account; the app hears of the release
        // and opens its dialog.
        onMain { repo().publishLauncherRelease(7, "1.7", "Big one", "Fixes", "https://dl.example/a.apk", "a.apk", 2048L, true, "Boss").getOrThrow() }
        compose.waitUntil(5_000) { state.showUpdateDialog }
        // A mandatory release has no Later button and ignores a dismissal.
        compose.onNodeWithTag("update_later").assertDoesNotExist()
        vm.dismissUpdateDialog()
        assertTrue(state.showUpdateDialog)
        tag("update_download")
        assertEquals("https://dl.example/a.apk", viewed())
        // A plain http link opens nothing.
        compose.activity.openSafeUpdateUrl("http://dl.example/a.apk")
        assertNull(viewed())
        // Applying the update clears the WebView's cache.
        tag("update_apply")
        assertTrue(shadowOf(web).wasClearCacheCalled())
        // The manual check reads the release again and opens its dialog.
        compose.runOnUiThread { vm.checkForUpdates() }
        compose.waitUntil(5_000) { state.showUpdateDialog }
    }

    @Test
    fun aBanShowsTheOverlayAndSwitchingAccountClearsIt() {
        signIn("owner@mail.example")
        bridge("saveLaunchPayload", """{"zdb_user":"Cheater","zdb_token":"t1"}""")
        // The ban names the username in lower case and still reaches the session saved as
        // "Cheater".
        onMain { repo().banTarget("cheater", BanTargetType.USERNAME, "aimbot", "Boss").getOrThrow() }
        compose.waitUntil(5_000) { state.activeBan != null }
        compose.onNodeWithText("aimbot", substring = true).assertIsDisplayed()
        // Switching account clears both the ban and the saved session.
        tag("ban_switch_account")
        assertNull(state.activeBan)
        assertNull(state.savedSession)
    }

    @Test
    fun aKickFromTheAdminSideSendsThePlayerBackToLoginAndLogoutSignsOut() {
        signIn("owner@mail.example")
        bridge("saveLaunchPayload", """{"zdb_user":"Ann","zdb_token":"t1"}""")
        page(launcher)
        // The kick is issued only once the app has written the player's presence.
        compose.waitUntil(5_000) { docs("player_presence").isNotEmpty() }
        // A kick for the player in lower case reaches the session saved as "Ann".
        onMain { repo().issueKick(ReconnectScope.PLAYER, "ann", "afk", "Boss").getOrThrow() }
        compose.waitUntil(5_000) { state.isKickNotice }
        assertEquals("afk", state.reconnectNotice)
        // The kick also drops the saved session.
        assertNull(state.savedSession)
        tag("reconnect_dismiss")
        assertNull(state.reconnectNotice)

        vm.logout()
        compose.waitForIdle()
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().currentUser)
        // The authenticated state updates only after delayed UI tasks run.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
        assertFalse(state.isAuthenticated)
    }

    @Test
    fun theAccountDialogSignsInToTheGameDatabaseAndTheSessionBringsItsStaffRole() {
        // The staff record is keyed by the lower-case username and gives the admin role.
        onMain { FirebaseFirestore.getInstance().collection("staff_accounts").document("rook77").set(mapOf("username" to "Rook77", "role" to "admin")).await() }
        fun login(user: String, password: String) {
            bridge("openAccountSignIn")
            compose.onNodeWithTag("game_db_username_input").performTextReplacement(user)
            compose.onNodeWithTag("game_db_password_input").performTextReplacement(password)
        }
        login("A", "secret1")
        // A one-letter username leaves the login button disabled.
        compose.onNodeWithTag("game_db_login_button").assertIsNotEnabled()
        compose.onNodeWithTag("game_db_username_input").performTextReplacement("Rook77")
        tag("game_db_login_button")
        // The dialog closes after a successful login, which removes its button.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("game_db_login_button").fetchSemanticsNodes().isEmpty() }
        assertEquals("✓ Rook77", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // The session is kept: the username and its staff role reach the launcher and the page.
        compose.waitUntil(5_000) { state.staffRole == StaffRole.ADMIN }
        assertEquals("Rook77", state.gameUsername)
        page(launcher)
        val pushed = shadowOf(web).lastEvaluatedJavascript
        assertTrue(pushed, pushed.contains("\"staffRole\":\"admin\"") && pushed.contains("\"gameUsername\":\"Rook77\""))
        bridge("openAdmin")
        // With the admin role, openAdmin now opens the Admin tab.
        assertEquals(HubTab.ADMIN, state.hubInitialTab)

        // A wrong password is refused with the section's error and keeps no session.
        onMain { GameAccountStore.signOut() }
        login("Rook77", "wrong99")
        tag("game_db_login_button")
        // The expected error text comes from the strings of the current language.
        val refused = stringsFor(LauncherPrefsStore.state.value.language).dbLoginFailed
        compose.waitUntil(5_000) { compose.onAllNodesWithText(refused).fetchSemanticsNodes().isNotEmpty() }
        assertNull(GameAccountStore.session.value)

        // The optional Google sign-in verifies no game account, so the typed username is not taken as logged in.
        System.setProperty("z4k.google.email", "rook@mail.example")
        // Only the username field changes; the password field keeps the wrong password.
        compose.onNodeWithTag("game_db_username_input").performTextReplacement("Ghost")
        tag("google_sign_in_button")
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("game_db_login_button").fetchSemanticsNodes().isEmpty() }
        assertFalse(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("Ghost"))
        assertNull(GameAccountStore.session.value)
    }

    @Test
    fun losingTheNetworkShowsTheOfflineScreenAndARendererCrashRebuildsThePage() {
        val connectivity = compose.activity.getSystemService(android.net.ConnectivityManager::class.java)!!
        // The network loses its capabilities and every callback hears it is lost, on the UI
        // thread.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        shadowOf(connectivity).networkCallbacks.forEach { compose.runOnUiThread { it.onLost(connectivity.activeNetwork!!) } }
        compose.waitForIdle()
        assertTrue(state.isOffline)
        // Losing the network also marks the server as offline.
        assertFalse(vm.serverStatus.value.isOnline)
        tag("offline_play")
        // Answers the cleanup script's callback, which the offline page waits for.
        compose.runOnUiThread { shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(null) }
        assertEquals(offline, loaded())
        val crashed = web
        // The renderer is reported gone with no detail.
        compose.runOnUiThread { shadowOf(web).webViewClient.onRenderProcessGone(web, null) }
        compose.waitForIdle()
        // The dead WebView is destroyed and a new one in its place loads the page.
        assertTrue(shadowOf(crashed).wasDestroyCalled())
        assertNotSame(crashed, web)
        // The new WebView runs the cleanup script again, and answering it loads the offline page
        // again.
        compose.runOnUiThread { shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(null) }
        assertEquals(offline, loaded())
    }
}

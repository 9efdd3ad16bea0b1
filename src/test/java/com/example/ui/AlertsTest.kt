/*
 * Checks each alert path end to end. A write through CommunityRepository produces a snapshot, and
 * the test follows it into the launcher's ui state (unread flags, banner, dialogs), the on-screen
 * text and the notifications posted to the shadow NotificationManager. The activity is launched by
 * hand through ActivityScenario, so a test can sign in or write data before the first snapshot
 * arrives. Every write goes through write, which waits for idle, so the resulting state can be
 * asserted right after. Notifications are found by title, and their tap intents are read and
 * handled directly.
 */
package com.example.ui

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.AppTestHost
import com.example.MainActivity
import com.example.R
import com.example.data.CommunityRepository
import com.example.model.D17Order
import com.example.model.LaunchPayload
import com.example.model.NotificationTopic
import com.example.model.OrderStatus
import com.example.model.ReconnectScope
import com.example.model.ShopCategory
import com.example.model.ShopItem
import com.example.model.StaffRole
import com.example.model.UpdateCategory
import com.example.onMain
import com.example.signIn
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each alert, from a repository write to the launcher state, the screen and the posted notifications. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val host = AppTestHost()
    private val compose = createEmptyComposeRule()

    /**
     * The empty compose rule launches nothing; launch starts the activity when a test chooses.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    // The app's store (the host empties the stores before each test).
    private val db by lazy { FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id)) }
    private val repo by lazy { CommunityRepository(db) }
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    private val state get() = activity.viewModel.uiState.value
    /**
     * Every notification posted so far in the test, read from the shadow of the system manager.
     */
    private val posted: List<Notification>
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    private fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)
    /**
     * The intent a tap would send, read from the content PendingIntent without firing it.
     */
    private fun Notification.tap() = shadowOf(contentIntent).savedIntent
    private fun Notification.target() = tap().getStringExtra("open_hub_tab")
    /**
     * single fails if a title was posted twice, so each lookup also checks that the alert notified
     * once.
     */
    private fun notification(title: String) = posted.single { it.title() == title }

    /** Starts the app, the notification permission granted unless [granted] is false. */
    private fun launch(granted: Boolean = true) {
        // Granted before launch, so start-up asks for nothing; launch(false) leaves it ungranted,
        // so the request can be checked.
        if (granted) shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        compose.waitForIdle()
    }

    @After
    fun close() {
        // Only tests that called launch have a scenario to close.
        if (::scenario.isInitialized) scenario.close()
    }

    /** A write through the repositories; then the snapshots it changes are delivered. */
    private fun write(block: suspend CoroutineScope.() -> Result<Unit>) {
        // getOrThrow turns a failed write into a test failure.
        onMain(block).getOrThrow()
        Thread.sleep(3) // later writes get later server timestamps
        compose.waitForIdle()
    }

    private fun postUpdate(version: String, title: String) =
        write { repo.postGameUpdate(title, "Patch notes.", version, UpdateCategory.PATCH, false, "Owner") }

    private fun addShopItem(title: String, price: Double) =
        write { repo.createShopItem(title, "A crate.", price, ShopCategory.COINS, "500 coins", "20123456") }

    private fun broadcast(title: String, topic: NotificationTopic) =
        write { repo.sendBroadcastNotification(title, "Read this now.", topic, "Owner") }

    private fun order(item: ShopItem, survivor: String) =
        write { repo.submitD17Order(item, survivor, "D17-$survivor", "5555") }

    /**
     * Version name is "1.<code>" and title "Build <code>", so release(5) gives "1.5" and "Build
     * 5", which the banner checks read back.
     */
    private fun release(code: Int, mandatory: Boolean) = write {
        repo.publishLauncherRelease(code, "1.$code", "Build $code", "Faster loading.", null, null, null, mandatory, "Owner")
    }

    private fun shopItem(): ShopItem =
        onMain { db.collection("shop_items").get().await() }.toObjects(ShopItem::class.java).single()

    private fun orderOf(survivor: String): D17Order =
        onMain { db.collection("d17_orders").get().await() }.toObjects(D17Order::class.java).single { it.survivorName == survivor }

    /** Answers the app's pending permission request as the system's dialog does. */
    private fun answerPermission(granted: Boolean) {
        // Takes the permission request the activity started and answers it with the extras the
        // permission result contract reads: the requested names and one result for each.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val results = intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)
        shadowOf(activity).receiveResult(
            request, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(POST_NOTIFICATIONS))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        )
        compose.waitForIdle()
    }

    @Test
    fun channelsAreMadeThePermissionIsAskedOnceAndTheSwitchSilencesEveryAlert() {
        launch(granted = false)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // All three channels exist right after start, before the permission is answered.
        assertEquals(
            setOf("z4k_launcher_updates", "z4k_game_updates", "z4k_shop_orders"),
            manager.notificationChannels.map { it.id }.toSet()
        )
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("z4k_launcher_updates").importance)
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermission(granted = true)
        assertTrue(state.notificationsEnabled)

        // Revoked later in the settings: the next start does not ask again.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        // Recreating is a new start. Having asked once, the app does not ask again, although the
        // permission is now denied.
        scenario.recreate()
        scenario.onActivity { activity = it }
        compose.waitForIdle()
        assertNull(shadowOf(activity).lastRequestedPermission)

        // The control sheet's switch: off at once; on asks for the permission, and a denial keeps it off.
        compose.onNodeWithTag("overlay_menu").performClick()
        compose.onNodeWithTag("control_notifications").performClick()
        assertFalse(state.notificationsEnabled)
        compose.onNodeWithTag("control_notifications").performClick()
        answerPermission(granted = false)
        assertFalse(state.notificationsEnabled)

        // Switched off, each alert still shows in the app but posts nothing, even with the permission.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        signIn("owner@mail.example")
        postUpdate("v2", "Night raid")
        addShopItem("Crate", 5.0)
        broadcast("Server news", NotificationTopic.UPDATE)
        order(shopItem(), "Rider")
        // All three unread flags are set while nothing is posted, so the switch silences only
        // system notifications, not in-app state.
        assertTrue(state.hasUnreadUpdates && state.hasUnreadShop && state.hasUnreadOrders)
        assertEquals(emptyList<Notification>(), posted)
    }

    @Test
    fun aNotificationTapOpensItsTabOrTheUpdateDialogOnce() {
        launch()
        signIn("owner@mail.example")
        postUpdate("v3", "Fog")
        val tap = notification("تحديث جديد: v3").tap()
        assertEquals("updates", tap.getStringExtra("open_hub_tab"))
        // handleLaunchIntent opens the hub on the tab named in open_hub_tab and removes that
        // extra. Handling the same intent again after closeHub therefore opens nothing.
        activity.handleLaunchIntent(tap)
        compose.waitForIdle()
        assertTrue(state.showHubSheet)
        assertEquals(HubTab.UPDATES, state.hubInitialTab)
        assertFalse(tap.hasExtra("open_hub_tab"))
        activity.viewModel.closeHub()
        activity.handleLaunchIntent(tap)
        assertFalse(state.showHubSheet)

        release(4, mandatory = false)
        // The launcher_update value opens the update dialog instead of a hub tab. For a
        // non-mandatory release, the later button is offered.
        activity.handleLaunchIntent(Intent().putExtra("open_hub_tab", "launcher_update"))
        compose.waitForIdle()
        assertTrue(state.showUpdateDialog)
        compose.onNodeWithTag("update_later").assertExists()
    }

    @Test
    fun aNewGameUpdateShowsABannerMarksTheTabUnreadAndNotifiesOnce() {
        launch()
        signIn("owner@mail.example")
        postUpdate("v2.0", "Night raid")
        assertTrue(state.hasUnreadUpdates)
        compose.onNodeWithText("تحديث جديد: v2.0").assertExists()
        val alert = posted.single()
        assertEquals("تحديث جديد: v2.0", alert.title())
        assertEquals("z4k_game_updates", alert.channelId)

        // A new snapshot with the same newest update (pinned now) is not a new update.
        val id = onMain { db.collection("game_updates").get().await() }.documents.single().id
        write { repo.togglePinUpdate(id, true) }
        assertEquals(1, posted.size)

        // Opening the banner switches to the updates tab and clears its unread flag.
        compose.onNodeWithTag("banner_open").performClick()
        assertEquals(HubTab.UPDATES, state.hubInitialTab)
        assertTrue(state.showHubSheet && !state.hasUnreadUpdates)
    }

    @Test
    fun whatExistsAtTheFirstSnapshotIsABaselineAndALaterShopItemAlerts() {
        signIn("owner@mail.example")
        postUpdate("v1", "Old news")
        addShopItem("Old crate", 3.0)
        broadcast("Old broadcast", NotificationTopic.SHOP)
        // The writes above come before launch and are part of the first snapshot. They count as
        // already seen: no banner, no unread flags, no notifications.
        launch()
        assertNull(state.inAppAlertBanner)
        assertFalse(state.hasUnreadUpdates || state.hasUnreadShop)
        assertEquals(emptyList<Notification>(), posted)

        addShopItem("Gold crate", 12.5)
        assertTrue(state.hasUnreadShop)
        // The banner body pairs the title with the price at two decimals, so 12.5 shows as 12.50
        // DT.
        assertEquals(InAppNotificationBanner("منتج جديد في متجر D17", "Gold crate — 12.50 DT", HubTab.SHOP), state.inAppAlertBanner)
        compose.onNodeWithText("Gold crate — 12.50 DT").assertExists()
        val alert = notification("منتج جديد في متجر D17")
        assertEquals("z4k_shop_orders", alert.channelId)
        assertEquals("shop", alert.target())
    }

    @Test
    fun aBroadcastAlertsOnTheTabOfItsTopic() {
        launch()
        signIn("owner@mail.example")
        broadcast("Flash sale", NotificationTopic.SHOP)
        // A SHOP broadcast alerts on the shop tab and the shop channel; an UPDATE broadcast uses
        // the updates tab and the game updates channel.
        assertEquals(HubTab.SHOP, state.inAppAlertBanner?.targetTab)
        assertTrue(state.hasUnreadShop && !state.hasUnreadUpdates)
        compose.onNodeWithText("متجر D17: Flash sale").assertExists()
        assertEquals("z4k_shop_orders", notification("Flash sale").channelId)
        assertEquals("shop", notification("Flash sale").target())

        broadcast("Maintenance", NotificationTopic.UPDATE)
        assertEquals(HubTab.UPDATES, state.inAppAlertBanner?.targetTab)
        assertTrue(state.hasUnreadUpdates)
        assertEquals("z4k_game_updates", notification("Maintenance").channelId)
        assertEquals("updates", notification("Maintenance").target())
    }

    @Test
    fun aNewPendingOrderAlertsOnlyWhileTheUserManagesOrders() {
        // The buyer signs in before launch as a plain player, so their own first order raises no
        // order alert.
        val user = signIn("buyer@mail.example")
        launch()
        addShopItem("Gold crate", 12.5)
        val item = shopItem()
        order(item, "Rider")
        assertFalse(state.hasUnreadOrders)

        // Granting admin raises the role to ADMIN. The order placed earlier, still pending, then
        // counts as unread and becomes the banner.
        write { repo.assignAdmin(user.uid, "buyer@mail.example") }
        assertEquals(StaffRole.ADMIN, state.staffRole)
        assertTrue(state.hasUnreadOrders)
        assertEquals(InAppNotificationBanner("Neue Bestellung", "Rider: Gold crate · 12.5 DT", HubTab.ORDERS), state.inAppAlertBanner)
        order(item, "Ghost")
        assertEquals("Ghost: Gold crate · 12.5 DT", state.inAppAlertBanner?.body)
        // The order alert shows the price as stored, 12.5, unlike the two-decimal shop banner.
        val alert = posted.single { it.text() == "Ghost · 12.5 DT" }
        assertEquals("Neue Bestellung: Gold crate", alert.title())
        assertEquals("orders", alert.target())

        // After the revoke the role is PLAYER again, and a new order raises neither a notification
        // nor a banner.
        write { repo.revokeAdmin(user.uid) }
        assertEquals(StaffRole.PLAYER, state.staffRole)
        order(item, "Wolf")
        assertFalse(posted.any { it.text() == "Wolf · 12.5 DT" })
        assertFalse(state.inAppAlertBanner?.body.orEmpty().startsWith("Wolf"))
    }

    @Test
    fun theBuyerIsAlertedWhenTheirOrderIsApprovedOrRejected() {
        signIn("buyer@mail.example")
        launch()
        addShopItem("Gold crate", 12.5)
        order(shopItem(), "Rider")
        order(shopItem(), "Ghost")
        assertEquals(HubTab.SHOP, state.inAppAlertBanner?.targetTab) // a new order of one's own is not an alert

        val (rider, ghost) = orderOf("Rider").id to orderOf("Ghost").id
        // An approval shows the item with the note. A rejection with a null note shows the item
        // alone.
        write { repo.reviewD17Order(rider, OrderStatus.APPROVED, "Code sent") }
        assertEquals(InAppNotificationBanner("تم قبول طلب D17", "Gold crate • Code sent", HubTab.ORDERS), state.inAppAlertBanner)
        assertEquals("orders", notification("تم قبول طلب D17").target())

        write { repo.reviewD17Order(ghost, OrderStatus.REJECTED, null) }
        assertEquals(InAppNotificationBanner("تم رفض طلب D17", "Gold crate", HubTab.ORDERS), state.inAppAlertBanner)
        assertEquals("Gold crate", notification("تم رفض طلب D17").text())
    }

    @Test
    fun aReleaseNewerThanTheDismissedOneShowsABannerAndAMandatoryOneADialogThatStays() {
        launch()
        signIn("owner@mail.example")
        release(5, mandatory = false)
        assertEquals(5, state.availableRelease?.versionCode)
        assertTrue(state.hasUnreadUpdates && !state.showUpdateDialog)
        // A non-mandatory release raises only a banner, whose open action shows the update dialog.
        assertEquals(InAppNotificationBanner("Build 5", "Faster loading.", opensUpdateDialog = true), state.inAppAlertBanner)
        compose.onNodeWithTag("banner_open").performClick()
        // Dismissing with update_later records version 5, which is why republishing 5 below offers
        // nothing.
        compose.onNodeWithTag("update_later").performClick()
        assertFalse(state.showUpdateDialog)

        release(5, mandatory = false) // published again: not newer than the dismissed one
        assertNull(state.availableRelease)
        release(6, mandatory = false)
        assertEquals("Build 6", state.inAppAlertBanner?.title)

        // A mandatory release opens the dialog at once, offers no later button, and stays open
        // after back is pressed.
        release(7, mandatory = true)
        assertTrue(state.showUpdateDialog)
        compose.onAllNodesWithText("Build 7").onFirst().assertExists()
        compose.onNodeWithTag("update_later").assertDoesNotExist()
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertTrue(state.showUpdateDialog)
    }

    @Test
    fun aRemoteCommandIsHandledByItsScopeAndIgnoredWhenOlderThanTheSession() {
        signIn("owner@mail.example")
        launch()
        val commands = mutableListOf<WebCommand>()
        // Collects web commands on the main dispatcher until it is cancelled at the end.
        val collecting = CoroutineScope(Dispatchers.Main).launch { activity.viewModel.webCommands.collect { commands += it } }
        // A minute before now, so the command predates the session and is ignored.
        val minuteAgo = Timestamp(System.currentTimeMillis() / 1000 - 60, 0)
        write {
            db.collection("control_commands").document("old").set(
                mapOf("action" to "force_reconnect", "scope" to "all", "reason" to "Old", "issuedBy" to "x", "issuedAt" to minuteAgo)
            ).await()
            Result.success(Unit)
        }
        write { repo.issueForceReconnect(ReconnectScope.GAME, null, "Game restart", "Owner") } // not in game
        write { repo.issueKick(ReconnectScope.ALL, null, "Everyone out", "Owner") } // issued by this user
        assertNull(state.reconnectNotice)
        assertEquals(emptyList<WebCommand>(), commands)

        // A launcher-scoped reconnect shows its reason as the notice and sends RETURN_TO_LOGIN.
        write { repo.issueForceReconnect(ReconnectScope.LAUNCHER, null, "Launcher restart", "Owner") }
        assertEquals("Launcher restart", state.reconnectNotice)
        assertFalse(state.isKickNotice)
        compose.onNodeWithText("Launcher restart", substring = true).assertExists()
        assertEquals(listOf(WebCommand.RETURN_TO_LOGIN), commands)

        // Saves a session as Rider, so the player-scoped kick for rider below matches this
        // launcher.
        activity.viewModel.onLaunchPayloadSaved(LaunchPayload("t0k", "Rider", "Base", "#fff", "soldier", "shotgun", "ZOMBIE_1", "dev-1"))
        write { repo.issueKick(ReconnectScope.PLAYER, "rider", "Cheating", "Owner") }
        // The kick is flagged as one, shows its reason, clears the saved session and sends
        // KICK_TO_LOGIN.
        assertTrue(state.isKickNotice)
        assertEquals("Cheating", state.reconnectNotice)
        assertNull(state.savedSession)
        assertEquals(WebCommand.KICK_TO_LOGIN, commands.last())
        collecting.cancel()
    }
}

/*
 * Drives the hub's admin tab in MainActivity through its sub-tabs (config, events, reports, roles
 * and core). Each action is checked by reading back the written documents, the audit log's action
 * names and the launcher's ui state. Each test starts by signing the owner in, or another account
 * where roles are at issue. It then types into and clicks tagged fields, and waits with until,
 * because writes and snapshot updates arrive asynchronously. The rule chain puts the host outside
 * the compose rule, so the host's setup runs before the activity launches and its teardown after
 * it closes.
 */
package com.example.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.AppTestHost
import com.example.MainActivity
import com.example.auth.GameAccountStore
import com.example.data.ExtendedHubRepository
import com.example.model.CommunityPoll
import com.example.model.LauncherConfig
import com.example.model.LaunchPayload
import com.example.model.LauncherLanguage
import com.example.model.PlayerWarning
import com.example.model.PromoCode
import com.example.model.ReportCategory
import com.example.model.StaffRole
import com.example.docs
import com.example.onMain
import com.example.signIn
import com.google.firebase.firestore.FirebaseFirestore
import java.io.ByteArrayInputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The hub's ADMIN tab from MainActivity, read back from the Firestore stand-in and the launcher's state. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
// The storage stand-in speaks TLS through the JDK's provider, which Robolectric's Conscrypt upsets.
@ConscryptMode(ConscryptMode.Mode.OFF)
class AdminTabTest {
    private val host = AppTestHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * The default Firestore instance, used directly to seed data and to check writes without going
     * through the UI.
     */
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Read afresh on each access, so the conditions polled by until see the latest state.
     */
    private val ui get() = compose.activity.viewModel.uiState.value

    /** Signs the bootstrapped owner in and opens the admin tab's [sub] sub-tab. */
    private fun openAdmin(sub: String) {
        signIn("owner@mail.example")
        // The role resolves asynchronously after sign-in, so the test waits for OWNER before
        // opening the admin tab.
        until { ui.staffRole == StaffRole.OWNER }
        // Opens the hub on the admin tab through the view model, then the sub-tab tagged
        // admin_tab_<sub>.
        compose.runOnUiThread { compose.activity.viewModel.openHub(HubTab.ADMIN) }
        click("admin_tab_$sub")
    }

    // Long enough for the first use of each Android class in a fresh sandbox, instrumented as it loads.
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000, condition)
    private fun tag(tag: String) = compose.onNodeWithTag(tag)
    /**
     * Counts matching nodes instead of asserting, so an absent tag gives false rather than a
     * failure.
     */
    private fun exists(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls the node into view before clicking, so fields lower in a long panel can be reached.
     * waitForIdle lets the click's recomposition finish before the next step.
     */
    private fun click(tag: String) = tag(tag).performScrollTo().performClick().also { compose.waitForIdle() }
    /**
     * performTextReplacement overwrites the whole field, so text left in a reused form, as in the
     * event edit, is replaced.
     */
    private fun type(tag: String, text: String) = tag(tag).performScrollTo().performTextReplacement(text)
    /**
     * Collected as a set of action names, so neither the order nor repeats of audit entries
     * matter.
     */
    private fun audits() = docs("audit_logs").map { it.getString("action") }.toSet()

    @Test
    fun configSavesMaintenanceTickerAndKillSwitchesAndShowsSales() {
        onMain {
            // Seeds four orders: two approved at 10.0, one pending and one rejected. The panel
            // counts all four, while the revenue shows only the approved 10.0 + 10.0 = 20.00 DT.
            listOf("approved" to 10.0, "approved" to 10.0, "pending" to 5.0, "rejected" to 7.0).forEach { (status, amount) ->
                db.collection("d17_orders").document().set(mapOf("userId" to "u1", "itemTitle" to "Coins", "amountDinar" to amount, "status" to status)).await()
            }
        }
        openAdmin("config")
        until { exists("sales_top_item") }
        tag("sales_counts").assertTextContains("4", substring = true)
        tag("sales_revenue").assertTextContains("20.00 DT", substring = true)
        // Each cfg_ click flips a switch from its default. Maintenance and the ticker turn on; the
        // shop and automatic order notifications turn off, matching the expected LauncherConfig
        // below.
        click("cfg_maintenance")
        type("cfg_maintenance_message", "Back at six")
        click("cfg_ticker")
        type("cfg_ticker_text", "Double XP weekend")
        click("cfg_shop")
        click("cfg_auto_notify_orders")
        click("cfg_save")
        until { docs("launcher_config").isNotEmpty() }
        // The config is saved as a single document. updatedBy, updatedByName and updatedAt depend
        // on who saved and when, so they are blanked before the comparison.
        val cfg = docs("launcher_config").single().toObject(LauncherConfig::class.java)!!
        assertEquals(
            LauncherConfig(maintenanceMode = true, maintenanceMessage = "Back at six", tickerEnabled = true, tickerText = "Double XP weekend", shopEnabled = false, autoNotifyOrders = false),
            cfg.copy(updatedBy = "", updatedByName = "", updatedAt = null),
        )
        assertEquals(setOf("UPDATE_CONFIG"), audits())
    }

    @Test
    fun eventsAreCreatedEditedAndDeleted() {
        openAdmin("events")
        type("event_title", "Blood Moon")
        type("event_description", "Survive the night")
        type("event_reward", "500 XP")
        // Start and end are typed as text. Their saved millis must differ by exactly 86,400,000
        // (24 × 3,600,000), so both are parsed the same way.
        type("event_starts", "2030-01-01 20:00")
        type("event_ends", "2030-01-02 20:00")
        click("event_save")
        until { docs("community_events").size == 1 }
        val id = docs("community_events").single().id
        // Edit and delete controls are tagged with the document id, which is known only after the
        // first save.
        click("event_edit_$id")
        type("event_title", "Blood Moon II")
        // The active switch goes from on to off, which the false check below relies on. The reward
        // typed before the edit survives it.
        click("event_active")
        click("event_save")
        until { docs("community_events").single().getString("title") == "Blood Moon II" }
        val event = docs("community_events").single()
        assertEquals(false to "500 XP", event.getBoolean("active") to event.getString("reward"))
        assertTrue(event.getLong("endsAtMillis")!! - event.getLong("startsAtMillis")!! == 86_400_000L)
        click("event_delete_$id")
        until { docs("community_events").isEmpty() }
        assertEquals(setOf("CREATE_EVENT", "EDIT_EVENT", "DELETE_EVENT"), audits())
    }

    @Test
    fun promoCodesAreCreatedToggledAndDeleted() {
        openAdmin("events")
        type("promo_code", "bloodmoon")
        type("promo_reward", "Golden skin")
        type("promo_xp", "250")
        type("promo_max_uses", "10")
        click("promo_create")
        until { docs("promo_codes").size == 1 }
        val promo = docs("promo_codes").single().toObject(PromoCode::class.java)!!
        // The typed code is stored in upper case and read back as the promo id. XP and max uses
        // are parsed from text, and a new promo starts active.
        assertEquals(listOf("BLOODMOON", "Golden skin", 250, 10, true), listOf(promo.id, promo.rewardLabel, promo.xpBonus, promo.maxUses, promo.active))
        click("promo_toggle_${promo.id}")
        until { docs("promo_codes").single().getBoolean("active") == false }
        click("promo_delete_${promo.id}")
        until { docs("promo_codes").isEmpty() }
        assertEquals(setOf("CREATE_PROMO", "TOGGLE_PROMO", "DELETE_PROMO"), audits())
    }

    @Test
    fun pollsAreCreatedClosedAndDeleted() {
        openAdmin("events")
        type("poll_question", "Next map?")
        type("poll_option_0", "Desert")
        // Option field 1 is left empty. The saved poll keeps only the two filled options, in
        // order.
        type("poll_option_2", "Harbor")
        click("poll_create")
        until { docs("community_polls").size == 1 }
        val poll = docs("community_polls").single().toObject(CommunityPoll::class.java)!!
        assertEquals(listOf("Desert", "Harbor"), poll.options)
        click("poll_toggle_${poll.id}")
        until { docs("community_polls").single().getBoolean("open") == false }
        click("poll_delete_${poll.id}")
        until { docs("community_polls").isEmpty() }
        assertEquals(setOf("CREATE_POLL", "TOGGLE_POLL", "DELETE_POLL"), audits())
    }

    @Test
    fun reportsAreTriagedWithANoteAndDeleted() {
        openAdmin("reports")
        // The report is submitted after the panel is open. The panel must pick it up from live
        // updates before the note field tagged with its id exists.
        onMain { ExtendedHubRepository().submitReport("Neo", ReportCategory.CHEATER, "Zed", "wallhack in room 3") }
        until { docs("player_reports").size == 1 }
        val id = docs("player_reports").single().id
        type("report_note_$id", "Banned for a week")
        // Setting the status also saves the typed note, as the adminNote check shows. One
        // REPORT_STATUS audit entry covers both.
        click("report_status_${id}_resolved")
        until { docs("player_reports").single().getString("status") == "resolved" }
        assertEquals("Banned for a week", docs("player_reports").single().getString("adminNote"))
        click("report_delete_$id")
        until { docs("player_reports").isEmpty() }
        assertEquals(setOf("REPORT_STATUS", "DELETE_REPORT"), audits())
    }

    @Test
    fun warningsAreIssuedAndDeletedAndTheAuditLogShowsThem() {
        openAdmin("reports")
        type("warning_target", "Zed")
        type("warning_reason", "Spam in the lobby")
        click("warning_issue")
        until { docs("player_warnings").size == 1 }
        val warning = docs("player_warnings").single().toObject(PlayerWarning::class.java)!!
        // No severity is chosen in the form, and the issued warning is stored as warn.
        assertEquals(listOf("Zed", "Spam in the lobby", "warn"), listOf(warning.targetName, warning.reason, warning.severity))
        click("warning_delete_${warning.id}")
        until { docs("player_warnings").isEmpty() }
        // Waits until a row tagged with the first audit document's id is shown, so the audit list
        // has loaded before its lines are looked up by text.
        until { compose.onAllNodes(hasTestTag("audit_" + docs("audit_logs").first().id)).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("ISSUE_WARNING • Zed", substring = true).assertExists()
        compose.onNodeWithText("DELETE_WARNING", substring = true).assertExists()
    }

    @Test
    fun ownerAssignsAndRemovesLowerRolesOnly() {
        openAdmin("roles")
        // Writes a second owner record through the repository, so the test can check that the
        // owner gets no remove control for an equal rank.
        onMain { ExtendedHubRepository().assignStaffAccountRole("Boss", StaffRole.OWNER, null, "Owner") }
        type("staff_role_username_input", "Rider")
        click("role_chip_admin")
        click("assign_staff_role_btn")
        // Staff records are keyed by the lower-case username, so Rider is stored as rider.
        until { docs("staff_accounts").any { it.id == "rider" } }
        assertEquals("admin", docs("staff_accounts").single { it.id == "rider" }.getString("role"))
        // canAssignRole: no owner chip, and no remove control on another owner.
        assertFalse(exists("role_chip_owner"))
        assertFalse(exists("remove_staff_role_boss"))
        click("remove_staff_role_rider")
        until { docs("staff_accounts").none { it.id == "rider" } }
        assertTrue(audits().containsAll(setOf("ASSIGN_ROLE", "REMOVE_ROLE")))
    }

    @Test
    fun theAdminTabFollowsTheRoleWhileTheHubIsOpen() {
        // An owner's sign-in adds tabs ahead of the one shown, which stays shown.
        compose.runOnUiThread { compose.activity.viewModel.openHub(HubTab.ABOUT) }
        tag("hub_tab_about").assertIsSelected()
        signIn("owner@mail.example")
        until { exists("hub_tab_admin") }
        tag("hub_tab_about").assertIsSelected()

        // After the switch to a player account, asking for the admin tab still opens the hub
        // sheet, but neither the admin tab nor the core panel exists.
        signIn("player@mail.example")
        until { ui.staffRole == StaffRole.PLAYER }
        compose.runOnUiThread { compose.activity.viewModel.openHub(HubTab.ADMIN) }
        compose.waitForIdle()
        assertTrue(exists("hub_sheet"))
        assertFalse(exists("hub_tab_admin"))
        assertFalse(exists("admin_tab_core"))

        // A helper (a game account with a helper staff record) may open the panel, but not assign roles.
        onMain { db.collection("staff_accounts").document("rider").set(mapOf("username" to "Rider", "role" to "helper")).await() }
        // Signs in through the game account database, not by mail. The staff record written just
        // before is what raises this account to HELPER.
        onMain { GameAccountStore.signInWithGameDatabase(compose.activity, "Rider", "secret1", LauncherLanguage.EN).getOrThrow() }
        until { ui.staffRole == StaffRole.HELPER }
        click("hub_tab_admin")
        click("admin_tab_roles")
        // A helper sees the roles sub-tab without the assign input, and the core panel with
        // kick_all but without the admin_uid field.
        assertFalse(exists("staff_role_username_input"))
        click("admin_tab_core")
        assertTrue(exists("kick_all"))
        assertFalse(exists("admin_uid"))
    }

    private fun saveSession(username: String) {
        // Saving a launch payload makes the launcher write a presence document with the survivor
        // name. Waiting for it ensures the live players list can offer kick and ban rows for that
        // player.
        compose.runOnUiThread { compose.activity.viewModel.onLaunchPayloadSaved(LaunchPayload("t1", username, "Fort", "red", "soldier", "rifle", "r1", "d1")) }
        until { docs("player_presence").any { it.getString("survivorName") == username } }
    }

    /**
     * Joins the text of every hub_feedback node, so a check can find a message by substring
     * whichever node carries it.
     */
    private fun feedback() = compose.onAllNodes(hasTestTag("hub_feedback")).fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString { it.text }

    @Test
    fun livePlayersCanBeKickedAndAPlayerKickNeedsATarget() {
        openAdmin("core")
        saveSession("Zed")
        val uid = docs("player_presence").single().id
        tag("player_kick_$uid").assertExists()
        // kick_player with an empty target field only puts an error in the feedback and writes no
        // command.
        click("kick_player")
        until { feedback().contains("اكتب اسم اللاعب لطرده.") }
        assertTrue(docs("control_commands").isEmpty())
        // The row kick targets the session this same launcher saved, so the command reaches it
        // too. The kick notice shows and the saved session is cleared.
        click("player_kick_$uid")
        until { ui.isKickNotice }
        val cmd = docs("control_commands").single()
        assertEquals(listOf("kick", "player", "Zed"), listOf(cmd.getString("action"), cmd.getString("scope"), cmd.getString("targetUsername")))
        assertEquals("تم طردك بواسطة المشرف" to null, ui.reconnectNotice to ui.savedSession)
    }

    @Test
    fun forceReconnectReachesTheLauncherAndTheCommandLogDeletes() {
        openAdmin("core")
        type("reconnect_reason", "Server restart")
        click("reconnect_all")
        // A force reconnect reaches this launcher with the typed reason as its notice, but unlike
        // a kick it is not flagged as one.
        until { ui.reconnectNotice == "Server restart" }
        assertFalse(ui.isKickNotice)
        val id = docs("control_commands").single().id
        click("command_delete_$id")
        until { docs("control_commands").isEmpty() }
    }

    @Test
    fun quickBanFromLivePlayersThenLiftReapplyAndDelete() {
        openAdmin("core")
        saveSession("Zed")
        click("player_ban_" + docs("player_presence").single().id)
        until { docs("moderation_bans").size == 1 }
        val ban = docs("moderation_bans").single()
        // The quick ban keys on the lower-case survivor name, with target type username and a
        // fixed reason text.
        assertEquals(listOf("zed", "حظر سريع من لوحة المشرف", "username"), listOf(ban.getString("targetKey"), ban.getString("reason"), ban.getString("targetType")))
        // Each toggle flips active, so two clicks end back at true.
        click("ban_toggle_${ban.id}")
        until { docs("moderation_bans").single().getBoolean("active") == false }
        click("ban_toggle_${ban.id}")
        until { docs("moderation_bans").single().getBoolean("active") == true }
        click("ban_delete_${ban.id}")
        until { docs("moderation_bans").isEmpty() }
    }

    @Test
    fun bootstrappedAdminAssignsAndRevokesAdmins() {
        openAdmin("core")
        // Admins are keyed by uid, with the label stored as email; the revoke control is tagged
        // with that uid.
        type("admin_uid", "uid-mod")
        type("admin_label", "mod@mail.example")
        click("admin_assign")
        until { docs("admins").any { it.id == "uid-mod" } }
        assertEquals("mod@mail.example", docs("admins").single().getString("email"))
        click("admin_revoke_uid-mod")
        until { docs("admins").isEmpty() }
    }

    @Test
    fun broadcastsReachThePlayerAndAreDeleted() {
        openAdmin("core")
        type("broadcast_title", "Double XP")
        type("broadcast_body", "All weekend long")
        // The shop topic makes the received alert mark the shop tab unread, as hasUnreadShop
        // shows.
        click("broadcast_topic_shop")
        click("broadcast_send")
        until { ui.inAppAlertBanner?.body == "All weekend long" }
        assertTrue(ui.hasUnreadShop)
        val id = docs("broadcast_notifications").single().id
        click("broadcast_delete_$id")
        until { docs("broadcast_notifications").isEmpty() }
    }

    @Test
    fun releaseByUrlIsOfferedToPlayersRenotifiedAndWithdrawn() {
        openAdmin("core")
        type("release_version_code", "7")
        type("release_version_name", "2.0")
        type("release_title", "Launcher 2.0")
        type("release_changelog", "Faster start and new maps")
        type("release_url", "https://downloads.example/launcher-2.apk")
        click("release_publish")
        // Publishing by URL reaches this launcher as availableRelease and also adds a game update
        // entry carrying the release title.
        until { ui.availableRelease?.versionCode == 7 }
        assertEquals("https://downloads.example/launcher-2.apk", ui.availableRelease?.downloadUrl)
        assertEquals("Launcher 2.0", docs("game_updates").single().getString("title"))
        click("release_renotify")
        // Renotify sends a broadcast whose title includes the version name 2.0.
        until { docs("broadcast_notifications").any { it.getString("title") == "تحديث اللانشر 2.0" } }
        click("release_delete")
        until { docs("launcher_releases").isEmpty() }
    }

    @Test
    fun apkIsPickedUploadedAndPublishedAndBadFilesAreRefused() {
        val provider = Robolectric.setupContentProvider(ApkProvider::class.java, "apks")
        val resolver = shadowOf(compose.activity.contentResolver)
        // Registers three files with their content length and the size the provider reports. They
        // are a .zip, an .apk reported as 200 × 1024 × 1024 = 209,715,200 bytes, and a .apk whose
        // reported 300,000 bytes match its content.
        listOf(Triple("launcher.zip", 10, 10L), Triple("huge.apk", 10, 200L * 1024 * 1024), Triple("launcher-3.apk", 300_000, 300_000L)).forEach { (name, length, size) ->
            provider.sizes[name] = size
            resolver.registerInputStreamSupplier(Uri.parse("content://apks/$name")) { ByteArrayInputStream(ByteArray(length) { it.toByte() }) }
        }
        openAdmin("core")
        // The zip is refused for its extension and the large file for exceeding the 150 MB named
        // in the message. Neither leaves a picked file shown.
        listOf("launcher.zip" to ".apk", "huge.apk" to "150 MB").forEach { (name, error) ->
            pick(name)
            until { feedback().contains(error) }
            assertFalse(exists("release_picked_apk"))
        }
        pick("launcher-3.apk")
        until { exists("release_picked_apk") }
        type("release_version_code", "9")
        type("release_version_name", "3.0")
        type("release_changelog", "Uploaded build")
        click("release_publish")
        until { ui.availableRelease?.versionCode == 9 }
        val release = ui.availableRelease!!
        assertEquals("launcher-3.apk" to 300_000L, release.fileName to release.fileSizeBytes)
        // The download URL must start with the storage base in the z4k.storage.url system
        // property, and fetching it returns all 300,000 uploaded bytes.
        assertTrue(release.downloadUrl!!.startsWith(System.getProperty("z4k.storage.url")!!))
        assertEquals(300_000, (URL(release.downloadUrl).openConnection() as HttpsURLConnection).inputStream.use { it.readBytes() }.size)
    }

    /**
     * Clicks the picker button, then answers the picker activity the app started with a content
     * URI, as the system would.
     */
    private fun pick(name: String) {
        click("release_pick_apk")
        compose.runOnUiThread {
            val shadow = shadowOf(compose.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://apks/$name")))
        }
        compose.waitForIdle()
    }

    /** A document provider naming the picked files and the sizes it reports for them. */
    class ApkProvider : ContentProvider() {
        /**
         * Filled by the test before any pick; a name missing from the map is reported with a null
         * size.
         */
        val sizes = mutableMapOf<String, Long>()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, sizes[uri.lastPathSegment])) }
        override fun getType(uri: Uri) = "application/vnd.android.package-archive"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}

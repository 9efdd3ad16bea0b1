package com.example.ui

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
import com.example.model.LauncherLanguage
import com.example.model.PlayerWarning
import com.example.model.PromoCode
import com.example.model.ReportCategory
import com.example.model.StaffRole
import com.example.onMain
import com.example.signIn
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The hub's ADMIN tab from MainActivity (J74..J91), read back from the Firestore stand-in and the launcher's state. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class AdminTabTest {
    private val host = AppTestHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val db get() = FirebaseFirestore.getInstance()
    private val ui get() = compose.activity.viewModel.uiState.value

    private fun openAdmin(sub: String, email: String = "owner@mail.example", role: StaffRole = StaffRole.OWNER) {
        signIn(email)
        until { ui.staffRole == role }
        compose.runOnUiThread { compose.activity.viewModel.openHub(HubTab.ADMIN) }
        click("admin_tab_$sub")
    }

    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000, condition)
    private fun tag(tag: String) = compose.onNodeWithTag(tag)
    private fun exists(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    private fun click(tag: String) = tag(tag).performScrollTo().performClick().also { compose.waitForIdle() }
    private fun type(tag: String, text: String) = tag(tag).performScrollTo().performTextReplacement(text)
    private fun docs(collection: String): List<DocumentSnapshot> = onMain { db.collection(collection).get().await() }.documents
    private fun audits() = docs("audit_logs").map { it.getString("action") }.toSet()

    @Test
    fun configSavesMaintenanceTickerAndKillSwitches() { // J84
        openAdmin("config")
        click("cfg_maintenance")
        type("cfg_maintenance_message", "Back at six")
        click("cfg_ticker")
        type("cfg_ticker_text", "Double XP weekend")
        click("cfg_shop")
        click("cfg_auto_notify_orders")
        click("cfg_save")
        until { docs("launcher_config").isNotEmpty() }
        val cfg = docs("launcher_config").single().toObject(LauncherConfig::class.java)!!
        assertEquals(
            LauncherConfig(maintenanceMode = true, maintenanceMessage = "Back at six", tickerEnabled = true, tickerText = "Double XP weekend", shopEnabled = false, autoNotifyOrders = false),
            cfg.copy(updatedBy = "", updatedByName = "", updatedAt = null),
        )
        assertEquals(setOf("UPDATE_CONFIG"), audits())
    }

    @Test
    fun eventsAreCreatedEditedAndDeleted() { // J85
        openAdmin("events")
        type("event_title", "Blood Moon")
        type("event_description", "Survive the night")
        type("event_reward", "500 XP")
        type("event_starts", "2030-01-01 20:00")
        type("event_ends", "2030-01-02 20:00")
        click("event_save")
        until { docs("community_events").size == 1 }
        val id = docs("community_events").single().id
        click("event_edit_$id")
        type("event_title", "Blood Moon II")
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
    fun promoCodesAreCreatedToggledAndDeleted() { // J86
        openAdmin("events")
        type("promo_code", "bloodmoon")
        type("promo_reward", "Golden skin")
        type("promo_xp", "250")
        type("promo_max_uses", "10")
        click("promo_create")
        until { docs("promo_codes").size == 1 }
        val promo = docs("promo_codes").single().toObject(PromoCode::class.java)!!
        assertEquals(listOf("BLOODMOON", "Golden skin", 250, 10, true), listOf(promo.id, promo.rewardLabel, promo.xpBonus, promo.maxUses, promo.active))
        click("promo_toggle_${promo.id}")
        until { docs("promo_codes").single().getBoolean("active") == false }
        click("promo_delete_${promo.id}")
        until { docs("promo_codes").isEmpty() }
        assertEquals(setOf("CREATE_PROMO", "TOGGLE_PROMO", "DELETE_PROMO"), audits())
    }

    @Test
    fun pollsAreCreatedClosedAndDeleted() { // J87
        openAdmin("events")
        type("poll_question", "Next map?")
        type("poll_option_0", "Desert")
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
    fun reportsAreTriagedWithANoteAndDeleted() { // J88
        openAdmin("reports")
        onMain { ExtendedHubRepository().submitReport("Neo", ReportCategory.CHEATER, "Zed", "wallhack in room 3") }
        until { docs("player_reports").size == 1 }
        val id = docs("player_reports").single().id
        type("report_note_$id", "Banned for a week")
        click("report_status_${id}_resolved")
        until { docs("player_reports").single().getString("status") == "resolved" }
        assertEquals("Banned for a week", docs("player_reports").single().getString("adminNote"))
        click("report_delete_$id")
        until { docs("player_reports").isEmpty() }
        assertEquals(setOf("REPORT_STATUS", "DELETE_REPORT"), audits())
    }

    @Test
    fun warningsAreIssuedAndDeletedAndTheAuditLogShowsThem() { // J89, J90
        openAdmin("reports")
        type("warning_target", "Zed")
        type("warning_reason", "Spam in the lobby")
        click("warning_issue")
        until { docs("player_warnings").size == 1 }
        val warning = docs("player_warnings").single().toObject(PlayerWarning::class.java)!!
        assertEquals(listOf("Zed", "Spam in the lobby", "warn"), listOf(warning.targetName, warning.reason, warning.severity))
        click("warning_delete_${warning.id}")
        until { docs("player_warnings").isEmpty() }
        until { compose.onAllNodes(hasTestTag("audit_" + docs("audit_logs").first().id)).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("ISSUE_WARNING • Zed", substring = true).assertExists()
        compose.onNodeWithText("DELETE_WARNING", substring = true).assertExists()
    }

    @Test
    fun ownerAssignsAndRemovesLowerRolesOnly() { // J91
        openAdmin("roles")
        onMain { ExtendedHubRepository().assignStaffAccountRole("Boss", StaffRole.OWNER, null, "Owner") }
        type("staff_role_username_input", "Rider")
        click("role_chip_admin")
        click("assign_staff_role_btn")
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
    fun playersGetNoAdminTabAndHelpersNoStaffManagement() {
        signIn("player@mail.example")
        until { ui.isAuthenticated }
        compose.runOnUiThread { compose.activity.viewModel.openHub(HubTab.ADMIN) }
        compose.waitForIdle()
        assertTrue(exists("hub_sheet"))
        assertFalse(exists("hub_tab_admin"))
        assertFalse(exists("admin_tab_core"))

        // A helper (a game account with a helper staff record) may open the panel, but not assign roles.
        onMain { db.collection("staff_accounts").document("rider").set(mapOf("username" to "Rider", "role" to "helper")).await() }
        onMain { GameAccountStore.signInWithGameDatabase(compose.activity, "Rider", "secret1", LauncherLanguage.EN).getOrThrow() }
        until { ui.staffRole == StaffRole.HELPER }
        click("hub_tab_admin")
        click("admin_tab_roles")
        assertFalse(exists("staff_role_username_input"))
    }
}

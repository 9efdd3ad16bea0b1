/*
 * Exercises the community hub's Updates, Shop and Orders tabs from MainActivity. Data is seeded
 * through CommunityRepository or direct Firestore writes inside onMain, and results are read back
 * with docs(). Nodes are looked up in the unmerged semantics tree so tags on inner children are
 * reachable. click waits for idle after each tap so listeners and recomposition settle before the
 * next step. The signed-in account decides which controls appear: the owner gets post and add
 * actions, while the player account does not. The tall w480dp-h1800dp screen gives the lists room,
 * and none of these tests scroll.
 */
package com.example.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.AppTestHost
import com.example.MainActivity
import com.example.data.CommunityRepository
import com.example.model.ShopCategory
import com.example.model.ShopItem
import com.example.model.UpdateCategory
import com.example.docs
import com.example.onMain
import com.example.signIn
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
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

/** The community hub from MainActivity: shell, Updates, Shop and Orders, read back from the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1800dp")
class CommunityHubTest {
    /**
     * Chained inside AppTestHost below, so the host's setup runs before the activity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppTestHost()).around(compose)

    /**
     * A fresh repository per access; seeding and role changes go through it rather than the UI.
     */
    private val repo get() = CommunityRepository()
    private val db get() = FirebaseFirestore.getInstance()

    private fun open(tab: HubTab) {
        // Settles pending writes before opening, so the hub starts from the seeded data.
        compose.waitForIdle()
        compose.runOnUiThread { compose.activity.viewModel.openHub(tab) }
        compose.waitForIdle()
    }

    private fun tag(tag: String) = compose.onNodeWithTag(tag, useUnmergedTree = true)
    private fun click(tag: String) = tag(tag).performClick().also { compose.waitForIdle() }
    /**
     * Returns false instead of failing, for checking that a node is absent.
     */
    private fun exists(tag: String) = compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * The new id is found by diffing against the ids present before the create; single fails
     * unless exactly one document was added. An unavailable item is created available and then
     * toggled off.
     */
    private fun seedItem(available: Boolean = true): String {
        val before = docs("shop_items").map { it.id }
        onMain { repo.createShopItem("Coins pack", "1000 coins", 10.0, ShopCategory.COINS, "1000 coins", "22123456") }
        val id = docs("shop_items").single { it.id !in before }.id
        if (!available) onMain { repo.toggleShopItemAvailability(id, false) }
        return id
    }

    private fun buy(itemId: String, reference: String) {
        click("shop_buy_$itemId")
        // The name is replaced rather than appended, so any text already in the field doesn't
        // merge with it.
        tag("d17_name").performTextReplacement("Neo")
        tag("d17_reference").performTextInput(reference)
        tag("d17_phone").performTextInput("2212")
        click("d17_submit")
    }

    @Test
    fun hubOpensWithConfigAndStatusClosesAndPlays() {
        // Maintenance mode with a message and an enabled ticker should show a banner and ticker as
        // soon as the hub opens.
        onMain {
            db.collection("launcher_config").document("main")
                .set(mapOf("maintenanceMode" to true, "maintenanceMessage" to "Back soon", "tickerEnabled" to true, "tickerText" to "Double XP")).await()
        }
        open(HubTab.UPDATES)
        tag("hub_sheet").assertExists()
        tag("hub_maintenance").assertTextContains("Back soon", substring = true)
        tag("hub_ticker").assertTextEquals("Double XP")
        click("hub_refresh")
        // After refresh the server status is polled for up to 5 s until its first text starts with
        // "Online".
        compose.waitUntil(5_000) { tag("hub_server_status").fetchSemanticsNode().config[SemanticsProperties.Text].first().startsWith("Online") }
        click("hub_close")
        assertFalse(exists("hub_sheet"))

        open(HubTab.SHOP)
        click("hub_play_offline")
        assertFalse(exists("hub_sheet"))
    }

    @Test
    fun feedShowsPinnedFirstAndStaffPostEditPinDelete() {
        signIn("owner@mail.example")
        onMain { repo.postGameUpdate("Pinned notes", "Read me first", "v1", UpdateCategory.PATCH, true, "Sam") }
        onMain { repo.postGameUpdate("Newer notes", "Fresh patch text", "v2", UpdateCategory.PATCH, false, "Sam") }
        // Splits the two seeded updates by their pinned flag; single fails unless there is exactly
        // one of each.
        val (pinned, newer) = docs("game_updates").partition { it.getBoolean("pinned") == true }.let { it.first.single().id to it.second.single().id }
        open(HubTab.UPDATES)
        // The pinned update sits above the newer unpinned one, so pinning outranks recency in the
        // feed order.
        assertTrue(tag("update_$pinned").fetchSemanticsNode().boundsInRoot.top < tag("update_$newer").fetchSemanticsNode().boundsInRoot.top)

        click("updates_post_cta")
        tag("update_form_title").performTextInput("Wave patch")
        tag("update_form_message").performTextInput("Zombies are faster")
        tag("update_form_version").performTextInput("v3")
        click("update_form_submit")
        val posted = docs("game_updates").single { it.getString("title") == "Wave patch" }
        // The author name saved for an update posted from the form is expected to be "owner" for
        // this account.
        assertEquals(listOf("Zombies are faster", "v3", "owner"), listOf(posted.getString("message"), posted.getString("versionTag"), posted.getString("authorName")))

        click("update_edit_${posted.id}")
        tag("update_form_title").performTextReplacement("Wave patch 2")
        click("update_form_submit")
        click("update_pin_${posted.id}")
        val edited = docs("game_updates").single { it.id == posted.id }
        // The edit keeps the same document, with the new title, and the pin button sets pinned to
        // true.
        assertEquals("Wave patch 2" to true, edited.getString("title") to edited.getBoolean("pinned"))

        click("update_delete_$newer")
        assertFalse(docs("game_updates").any { it.id == newer })
        assertFalse(exists("update_$newer"))
    }

    @Test
    fun shopListsItemsAndCopiesTheD17Number() {
        signIn("player@mail.example")
        val id = seedItem()
        open(HubTab.SHOP)
        // Seeded price 10.0 and reward "1000 coins" render as "10.0 DT • 1000 coins".
        compose.onNodeWithText("10.0 DT • 1000 coins").assertExists()
        assertFalse(exists("shop_add_cta"))
        click("shop_copy_$id")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy button puts the item's D17 number, 22123456, on the system clipboard.
        assertEquals("22123456", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun playerBuysAnItemWithD17() {
        val player = signIn("player@mail.example")
        val id = seedItem()
        open(HubTab.SHOP)
        buy(id, "REF-12345")
        val order = docs("d17_orders").single()
        // A purchase stores the buyer's uid, item id, the form fields and status "pending".
        assertEquals(
            listOf(player.uid, id, "Neo", "REF-12345", "2212", "pending"),
            listOf("userId", "itemId", "survivorName", "d17Reference", "senderPhoneHint", "status").map(order::getString),
        )
        tag("hub_feedback").assertExists()
    }

    @Test
    fun staffCreateEditToggleAndDeleteShopItems() {
        signIn("owner@mail.example")
        open(HubTab.SHOP)
        click("shop_add_cta")
        listOf("title" to "Gold", "description" to "Gold crate", "price" to "12.5", "reward" to "500 gold", "phone" to "22000111")
            .forEach { (field, text) -> tag("shop_form_$field").performTextInput(text) }
        click("shop_form_submit")
        val item = docs("shop_items").single()
        // The price typed as text "12.5" is stored as a number.
        assertEquals(12.5, item.toObject(ShopItem::class.java)!!.priceDinar, 0.0)

        click("shop_edit_${item.id}")
        tag("shop_form_price").performTextReplacement("15")
        click("shop_form_submit")
        click("shop_toggle_${item.id}")
        val edited = docs("shop_items").single().toObject(ShopItem::class.java)!!
        // The edited price "15" becomes 15.0, and the toggle flips available from true to false.
        assertEquals(15.0 to false, edited.priceDinar to edited.available)

        click("shop_delete_${item.id}")
        assertTrue(docs("shop_items").isEmpty())
    }

    @Test
    fun ordersAreScopedCancelledReviewedDeletedAndSummed() {
        signIn("player@mail.example")
        seedItem()
        // The player's order is placed first and becomes other; the admin's order placed next
        // becomes mine.
        onMain { repo.submitD17Order(repo.observeShopItems().first().single(), "Neo", "REF-0001", "2212") }
        val other = docs("d17_orders").single().id
        val admin = signIn("admin@mail.example")
        onMain { repo.assignAdmin(admin.uid, "admin") }
        onMain { repo.submitD17Order(repo.observeShopItems().first().single(), "Ada", "REF-0002", "2213") }
        open(HubTab.ORDERS)
        val mine = docs("d17_orders").single { it.id != other }.id
        tag("order_$mine").assertExists()
        // A non-owner admin sees only their own order in the Orders tab.
        assertFalse(exists("order_$other"))
        click("order_cancel_$mine")
        assertEquals("cancelled", docs("d17_orders").single { it.id == mine }.getString("status"))
        click("hub_close")

        signIn("owner@mail.example")
        open(HubTab.ORDERS)
        tag("order_$mine").assertExists()
        tag("order_note_$other").performTextInput("paid")
        click("order_approve_$other")
        // Two orders: one approved, none pending, one cancelled; 50% is the one approved out of
        // two.
        compose.onNodeWithText("📊 2 • ✓ 1 • ⏳ 0 • ✕ 1 • 50%").assertExists()
        // A blank note on reject leaves the stored note "paid" unchanged, as the assertion below
        // shows.
        tag("order_note_$other").performTextReplacement(" ")
        click("order_reject_$other")
        val reviewed = docs("d17_orders").single { it.id == other }
        assertEquals("rejected" to "paid", reviewed.getString("status") to reviewed.getString("adminNote"))

        click("order_delete_$mine")
        // Deleting the cancelled order leaves only the rejected one.
        assertEquals(listOf(other), docs("d17_orders").map { it.id })
    }

    @Test
    fun rolesKillSwitchAvailabilityAndD17FormRules() {
        signIn("player@mail.example")
        open(HubTab.ORDERS)
        // A player gets no Orders tab button, no post action, and the empty-list placeholder.
        assertFalse(exists("hub_tab_orders"))
        tag("updates_post_cta").assertDoesNotExist()
        assertTrue(exists("hub_list_empty"))

        val unavailable = seedItem(available = false)
        val id = seedItem()
        click("hub_tab_shop")
        tag("shop_buy_$unavailable").assertIsNotEnabled()
        // "R1" is 2 characters, under the 4 to 40 range, so no order is written and the form shows
        // the rule.
        buy(id, "R1")
        assertTrue(docs("d17_orders").isEmpty())
        compose.onNodeWithText("D17 transaction reference must be 4 to 40 characters.").assertExists()

        // With shopEnabled false the shop shows its notice and lists no items.
        onMain { db.collection("launcher_config").document("main").set(mapOf("shopEnabled" to false)).await() }
        compose.waitForIdle()
        tag("shop_disabled_notice").assertExists()
        assertFalse(exists("shop_item_$id"))
    }
}

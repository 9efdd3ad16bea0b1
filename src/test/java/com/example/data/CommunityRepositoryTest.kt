/*
 * Exercises CommunityRepository against a Firestore instance with a freshly generated name, so
 * each test starts from an empty database. Before every test a user with a random uid is signed
 * in, and several writes record that uid (presence id, sentBy, issuedBy) while order reads filter
 * on it. Each call runs through onMain, and results are read back as the first emission of the
 * observe flows, so each assertion sees the store after the preceding write. The tests cover
 * validation that writes nothing, ban keys, writer/observer round trips, the order lifecycle with
 * sales analytics, and one-time roster seeding.
 */
package com.example.data

import com.example.model.BanTargetType
import com.example.model.DEFAULT_ROSTER_PROFILES
import com.example.model.NotificationTopic
import com.example.model.OrderStatus
import com.example.model.ReconnectScope
import com.example.model.RosterAccent
import com.example.model.RosterDivision
import com.example.model.ShopCategory
import com.example.model.UpdateCategory
import com.example.model.VideoPlatform
import com.example.model.computeSalesAnalytics
import com.example.onMain
import com.example.signIn
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunityRepositoryTest {
    private lateinit var db: FirebaseFirestore
    private lateinit var repo: CommunityRepository
    private lateinit var uid: String

    @Before
    fun signInOnFreshStore() {
        // The random name keeps documents from one test out of every other.
        db = FirebaseFirestore.getInstance("test-${UUID.randomUUID()}")
        repo = CommunityRepository(db)
        uid = "user-${UUID.randomUUID()}"
        // Later assertions compare stored ids against this generated uid.
        signIn("admin@mail.example", uid = uid)
    }

    /**
     * Only the price varies between calls, so the validation checks isolate the price bound.
     */
    private fun createItem(price: Double) =
        onMain { repo.createShopItem("Coins", "1000 coins", price, ShopCategory.COINS, "1000 coins", "22123456") }

    @Test
    fun refusesInvalidInputAndWritesNothing() {
        assertTrue(createItem(0.0).isFailure)
        // Together with the success at 5000.0, these two calls show the accepted price range is
        // above zero, up to and including 5000.
        assertTrue(createItem(5000.01).isFailure)
        assertTrue(onMain { repo.postGameUpdate("ab", "Patch notes", "v2", UpdateCategory.PATCH, false, "Sam") }.isFailure)
        assertTrue(onMain { repo.issueKick(ReconnectScope.PLAYER, "  ", "Cheating", "Sam") }.isFailure)
        assertTrue(onMain { repo.assignAdmin("bad/uid", "x@mail.example") }.isFailure)
        assertTrue(onMain { repo.addCommunityVideo("Clip", "http://video.example/v", VideoPlatform.YOUTUBE, "", false, "Sam") }.isFailure)
        assertTrue(onMain { repo.saveAboutConfig("Bio", "http://insta.example/a", "", "", "", "", "Sam") }.isFailure)
        // Reading every target collection shows a refused call leaves no document behind.
        listOf("shop_items", "game_updates", "control_commands", "admins", "community_videos", "about_config").forEach {
            assertTrue(it, onMain { db.collection(it).get().await() }.isEmpty)
        }

        assertTrue(createItem(5000.0).isSuccess)
        val item = onMain { repo.observeShopItems().first() }.single()
        // Toggling, then reading the item again, gives the order call the stored unavailable
        // state.
        onMain { repo.toggleShopItemAvailability(item.id, false) }
        val unavailable = onMain { repo.observeShopItems().first() }.single()
        assertTrue(onMain { repo.submitD17Order(unavailable, "Neo", "REF-1234", "2212") }.isFailure)
        // The refused order left nothing under this uid.
        assertTrue(onMain { repo.observeOrders(uid, isBootstrappedAdmin = false).first() }.isEmpty())
    }

    @Test
    fun banKeyIsLowercasedAndOnlyActiveBansAreObserved() {
        // The padded, mixed-case name shows how the name and the key are derived.
        assertTrue(onMain { repo.banTarget("  NeoX ", BanTargetType.USERNAME, "", "Sam") }.isSuccess)
        val ban = onMain { repo.observeActiveBans().first() }.single()
        assertEquals("NeoX", ban.targetName)
        // The name is trimmed but keeps its case, while the key is also lowercased: "  NeoX "
        // gives "NeoX" and "neox".
        assertEquals("neox", ban.targetKey)
        assertEquals("username", ban.targetType)

        assertTrue(onMain { repo.setBanActive(ban.id, false, "") }.isSuccess)
        assertTrue(onMain { repo.observeActiveBans().first() }.isEmpty())
        // A deactivated ban drops out of the active list but still appears in the moderation list,
        // with active false.
        assertEquals(false, onMain { repo.observeModerationBans().first() }.single().active)
    }

    @Test
    fun observersReadWhatTheWritersWrite() {
        onMain { repo.syncPlayerPresence("Neo", "R1", "Alpha", true) }
        val presence = onMain { repo.observePlayerPresence(isBootstrappedAdmin = true).first() }.single()
        // The presence document's id is the signed-in uid.
        assertEquals(listOf(uid, "Neo", "R1", "Alpha"), listOf(presence.id, presence.survivorName, presence.room, presence.baseName))
        assertTrue(presence.inGame)
        assertNotNull(presence.lastSeenAt)

        onMain { repo.syncOnlinePing(inGame = false) }
        // The ping just written falls inside the 60_000L argument, so the count is 1.
        assertEquals(1, onMain { repo.observeOnlinePingCount(60_000L).first() })

        onMain { repo.sendBroadcastNotification(" Sale ", "Double coins today", NotificationTopic.SHOP, "Sam") }
        val notice = onMain { repo.observeBroadcastNotifications().first() }.single()
        // " Sale " is stored trimmed, and the SHOP topic is stored as "shop".
        assertEquals(listOf("Sale", "Double coins today", "shop", uid, "Sam"), listOf(notice.title, notice.body, notice.topic, notice.sentBy, notice.sentByName))

        onMain { repo.saveAboutConfig("About us", "https://insta.example/a", "", "", "", "", "Sam") }
        val about = onMain { repo.observeAboutConfig().first() }!!
        assertEquals("About us", about.bio)
        assertEquals("https://insta.example/a", about.instagramUrl)
        // Blank link arguments read back as null, while the https Instagram link is kept.
        assertNull(about.discordUrl)

        onMain { repo.issueKick(ReconnectScope.PLAYER, " Neo ", "Cheating", "Sam") }
        val command = onMain { repo.observeControlCommands().first() }.single()
        // The padded target " Neo " is stored as "Neo".
        assertEquals(listOf("kick", "player", "Neo", uid), listOf(command.action, command.scope, command.targetUsername, command.issuedBy))
        assertNotNull(command.issuedAt)
    }

    @Test
    fun ordersAreCancelledAndReviewedAndSummedBySalesAnalytics() {
        createItem(10.0)
        val item = onMain { repo.observeShopItems().first() }.single()
        // Three orders for the same item, each with a different reference.
        repeat(3) { onMain { repo.submitD17Order(item, "Neo", "REF-000$it", "2212") } }
        val ids = onMain { repo.observeOrders(uid, isBootstrappedAdmin = false).first() }.map { it.id }
        assertEquals(3, ids.size)

        assertTrue(onMain { repo.cancelD17Order(ids[0]) }.isSuccess)
        assertTrue(onMain { repo.reviewD17Order(ids[1], OrderStatus.APPROVED, "  paid ") }.isSuccess)
        // A second review with a blank note keeps the earlier note: "  paid " is stored as "paid"
        // and is not cleared.
        assertTrue(onMain { repo.reviewD17Order(ids[1], OrderStatus.APPROVED, " ") }.isSuccess)
        val orders = onMain { repo.observeOrders(uid, isBootstrappedAdmin = false).first() }.associateBy { it.id }
        assertEquals(listOf("cancelled", "approved", "pending"), ids.map { orders.getValue(it).status })
        assertEquals("paid", orders.getValue(ids[1]).adminNote)
        // An unknown order id is refused.
        assertTrue(onMain { repo.cancelD17Order("missing") }.isFailure)

        val sales = computeSalesAnalytics(orders.values.toList())
        // Three orders split one each into approved, pending and rejected, so the cancelled order
        // counts as rejected.
        assertEquals(listOf(3, 1, 1, 1), listOf(sales.totalOrders, sales.approvedCount, sales.pendingCount, sales.rejectedCount))
        // At a price of 10.0, approved and pending revenue are each 10.0, and the cancelled order
        // adds to neither.
        assertEquals(10.0, sales.approvedRevenueTnd, 0.0)
        assertEquals(10.0, sales.pendingRevenueTnd, 0.0)
        // All three orders are for Coins, yet the count is 1, which matches the single approved
        // order.
        assertEquals("Coins" to 1, sales.topItemTitle to sales.topItemCount)
    }

    @Test
    fun rosterDefaultsAreSeededOnceIntoAnEmptyRoster() {
        val skipped = DEFAULT_ROSTER_PROFILES.first().id
        // The first default profile is deleted before the roster has ever been read.
        assertTrue(onMain { repo.deleteRosterMember(skipped, "Sam") }.isSuccess)
        val seeded = onMain { repo.observeRosterMembers().first() }
        // The read seeds every default except the deleted one, so a deletion made before seeding
        // stays in effect.
        assertEquals(DEFAULT_ROSTER_PROFILES.map { it.id }.filter { it != skipped }.sorted(), seeded.map { it.id }.sorted())
        assertEquals(DEFAULT_ROSTER_PROFILES[1].rankBadge, seeded.single { it.id == DEFAULT_ROSTER_PROFILES[1].id }.rankBadge)

        val save = onMain {
            // A null first argument creates a new member.
            repo.saveRosterMember(
                null, "Nova", RosterDivision.STAFF, "MOD", "", "NV", "", RosterAccent.CYAN, 5,
                null, null, "", "https://discord.example/nova", null, null, null, "Sam",
            )
        }
        assertTrue(save.isSuccess)
        val roster = onMain { repo.observeRosterMembers().first() }
        // Adding a member grows the roster by exactly one, so no second seeding took place.
        assertEquals(seeded.size + 1, roster.size)
        assertEquals("https://discord.example/nova", roster.single { it.name == "Nova" }.discordUrl)
        // This save differs from Nova's in its empty badge text and its http photo link, and it is
        // refused.
        assertTrue(onMain {
            repo.saveRosterMember(
                null, "Bad", RosterDivision.STAFF, "MOD", "", "", "", RosterAccent.CYAN, 5,
                null, "http://photo.example/p", "", null, null, null, null, "Sam",
            )
        }.isFailure)
    }
}

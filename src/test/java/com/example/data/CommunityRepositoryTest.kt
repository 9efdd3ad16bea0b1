package com.example.data

import android.os.Looper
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
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommunityRepositoryTest {
    private lateinit var db: FirebaseFirestore
    private lateinit var repo: CommunityRepository
    private lateinit var uid: String

    /** Runs [block] on the main thread, letting the stand-in deliver its tasks and snapshots. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> sync(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Unconfined).async { block() }
        repeat(100) { if (!result.isCompleted) shadowOf(Looper.getMainLooper()).idle() }
        return result.getCompleted()
    }

    @Before
    fun signInOnFreshStore() {
        db = FirebaseFirestore.getInstance("test-${UUID.randomUUID()}")
        repo = CommunityRepository(db)
        uid = "user-${UUID.randomUUID()}"
        val enc = Base64.getUrlEncoder().withoutPadding()
        val claims = """{"sub":"$uid","email":"admin@mail.example","email_verified":true}"""
        val token = "${enc.encodeToString("{}".toByteArray())}.${enc.encodeToString(claims.toByteArray())}."
        sync { FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null)).await() }
    }

    private fun createItem(price: Double) =
        sync { repo.createShopItem("Coins", "1000 coins", price, ShopCategory.COINS, "1000 coins", "22123456") }

    @Test
    fun refusesInvalidInputAndWritesNothing() {
        assertTrue(createItem(0.0).isFailure)
        assertTrue(createItem(5000.01).isFailure)
        assertTrue(sync { repo.postGameUpdate("ab", "Patch notes", "v2", UpdateCategory.PATCH, false, "Sam") }.isFailure)
        assertTrue(sync { repo.issueKick(ReconnectScope.PLAYER, "  ", "Cheating", "Sam") }.isFailure)
        assertTrue(sync { repo.assignAdmin("bad/uid", "x@mail.example") }.isFailure)
        assertTrue(sync { repo.addCommunityVideo("Clip", "http://video.example/v", VideoPlatform.YOUTUBE, "", false, "Sam") }.isFailure)
        assertTrue(sync { repo.saveAboutConfig("Bio", "http://insta.example/a", "", "", "", "", "Sam") }.isFailure)
        listOf("shop_items", "game_updates", "control_commands", "admins", "community_videos", "about_config").forEach {
            assertTrue(it, sync { db.collection(it).get().await() }.isEmpty)
        }

        assertTrue(createItem(5000.0).isSuccess)
        val item = sync { repo.observeShopItems().first() }.single()
        sync { repo.toggleShopItemAvailability(item.id, false) }
        val unavailable = sync { repo.observeShopItems().first() }.single()
        assertTrue(sync { repo.submitD17Order(unavailable, "Neo", "REF-1234", "2212") }.isFailure)
        assertTrue(sync { repo.observeOrders(uid, isBootstrappedAdmin = false).first() }.isEmpty())
    }

    @Test
    fun banKeyIsLowercasedAndOnlyActiveBansAreObserved() {
        assertTrue(sync { repo.banTarget("  NeoX ", BanTargetType.USERNAME, "", "Sam") }.isSuccess)
        val ban = sync { repo.observeActiveBans().first() }.single()
        assertEquals("NeoX", ban.targetName)
        assertEquals("neox", ban.targetKey)
        assertEquals("username", ban.targetType)

        assertTrue(sync { repo.setBanActive(ban.id, false, "") }.isSuccess)
        assertTrue(sync { repo.observeActiveBans().first() }.isEmpty())
        assertEquals(false, sync { repo.observeModerationBans().first() }.single().active)
    }

    @Test
    fun observersReadWhatTheWritersWrite() {
        sync { repo.syncPlayerPresence("Neo", "R1", "Alpha", true) }
        val presence = sync { repo.observePlayerPresence(isBootstrappedAdmin = true).first() }.single()
        assertEquals(listOf(uid, "Neo", "R1", "Alpha"), listOf(presence.id, presence.survivorName, presence.room, presence.baseName))
        assertTrue(presence.inGame)
        assertNotNull(presence.lastSeenAt)

        sync { repo.syncOnlinePing(inGame = false) }
        assertEquals(1, sync { repo.observeOnlinePingCount(60_000L).first() })

        sync { repo.sendBroadcastNotification(" Sale ", "Double coins today", NotificationTopic.SHOP, "Sam") }
        val notice = sync { repo.observeBroadcastNotifications().first() }.single()
        assertEquals(listOf("Sale", "Double coins today", "shop", uid, "Sam"), listOf(notice.title, notice.body, notice.topic, notice.sentBy, notice.sentByName))

        sync { repo.saveAboutConfig("About us", "https://insta.example/a", "", "", "", "", "Sam") }
        val about = sync { repo.observeAboutConfig().first() }!!
        assertEquals("About us", about.bio)
        assertEquals("https://insta.example/a", about.instagramUrl)
        assertNull(about.discordUrl)

        sync { repo.issueKick(ReconnectScope.PLAYER, " Neo ", "Cheating", "Sam") }
        val command = sync { repo.observeControlCommands().first() }.single()
        assertEquals(listOf("kick", "player", "Neo", uid), listOf(command.action, command.scope, command.targetUsername, command.issuedBy))
        assertNotNull(command.issuedAt)
    }

    @Test
    fun ordersAreCancelledAndReviewedAndSummedBySalesAnalytics() {
        createItem(10.0)
        val item = sync { repo.observeShopItems().first() }.single()
        repeat(3) { sync { repo.submitD17Order(item, "Neo", "REF-000$it", "2212") } }
        val ids = sync { repo.observeOrders(uid, isBootstrappedAdmin = false).first() }.map { it.id }
        assertEquals(3, ids.size)

        assertTrue(sync { repo.cancelD17Order(ids[0]) }.isSuccess)
        assertTrue(sync { repo.reviewD17Order(ids[1], OrderStatus.APPROVED, "  paid ") }.isSuccess)
        assertTrue(sync { repo.reviewD17Order(ids[1], OrderStatus.APPROVED, " ") }.isSuccess)
        val orders = sync { repo.observeOrders(uid, isBootstrappedAdmin = false).first() }.associateBy { it.id }
        assertEquals(listOf("cancelled", "approved", "pending"), ids.map { orders.getValue(it).status })
        assertEquals("paid", orders.getValue(ids[1]).adminNote)
        assertTrue(sync { repo.cancelD17Order("missing") }.isFailure)

        val sales = computeSalesAnalytics(orders.values.toList())
        assertEquals(listOf(3, 1, 1, 1), listOf(sales.totalOrders, sales.approvedCount, sales.pendingCount, sales.rejectedCount))
        assertEquals(10.0, sales.approvedRevenueTnd, 0.0)
        assertEquals(10.0, sales.pendingRevenueTnd, 0.0)
        assertEquals("Coins" to 1, sales.topItemTitle to sales.topItemCount)
    }

    @Test
    fun rosterDefaultsAreSeededOnceIntoAnEmptyRoster() {
        val skipped = DEFAULT_ROSTER_PROFILES.first().id
        assertTrue(sync { repo.deleteRosterMember(skipped, "Sam") }.isSuccess)
        val seeded = sync { repo.observeRosterMembers().first() }
        assertEquals(DEFAULT_ROSTER_PROFILES.map { it.id }.filter { it != skipped }.sorted(), seeded.map { it.id }.sorted())
        assertEquals(DEFAULT_ROSTER_PROFILES[1].rankBadge, seeded.single { it.id == DEFAULT_ROSTER_PROFILES[1].id }.rankBadge)

        val save = sync {
            repo.saveRosterMember(
                null, "Nova", RosterDivision.STAFF, "MOD", "", "NV", "", RosterAccent.CYAN, 5,
                null, null, "", "https://discord.example/nova", null, null, null, "Sam",
            )
        }
        assertTrue(save.isSuccess)
        val roster = sync { repo.observeRosterMembers().first() }
        assertEquals(seeded.size + 1, roster.size)
        assertEquals("https://discord.example/nova", roster.single { it.name == "Nova" }.discordUrl)
        assertTrue(sync {
            repo.saveRosterMember(
                null, "Bad", RosterDivision.STAFF, "MOD", "", "", "", RosterAccent.CYAN, 5,
                null, "http://photo.example/p", "", null, null, null, null, "Sam",
            )
        }.isFailure)
    }
}

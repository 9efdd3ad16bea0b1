package com.example.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.AppTestHost
import com.example.MainActivity
import com.example.model.LauncherLanguage
import com.example.onMain
import com.example.signIn
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J64..J73: the Social, Roster and About tabs from MainActivity through the hub, read back from the store and the screen. */
@RunWith(RobolectricTestRunner::class)
class SocialRosterAboutTest {
    @get:Rule(order = 0) val host = AppTestHost()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    private val tr = stringsFor(LauncherLanguage.AR)
    private val db get() = FirebaseFirestore.getInstance()

    private fun open(tab: HubTab, socialSection: String? = null) {
        ui.runOnUiThread { ui.activity.viewModel.openHub(tab) }
        ui.waitForIdle()
        socialSection?.let { ui.onNodeWithTag("social_subtab_$it").performClick() }
        ui.waitForIdle()
    }

    private fun put(collection: String, id: String, vararg fields: Pair<String, Any>) =
        onMain { db.collection(collection).document(id).set(mapOf(*fields)).await() }

    private fun docs(collection: String): List<DocumentSnapshot> = onMain { db.collection(collection).get().await() }.documents

    private fun nextStarted(): Intent = shadowOf(ui.activity.application).nextStartedActivity

    @Test
    fun survivorCardSavesTheCallsignAndTagAndInvitesAFriend() {
        val uid = signIn("rook@mail.example").uid
        open(HubTab.SOCIAL)
        ui.onNodeWithTag("edit_survivor_card_btn").performClick()
        ui.onNodeWithText("Callsign").performTextReplacement("Rook")
        ui.onNodeWithText("Clan tag").performTextReplacement("WLF")
        ui.onNodeWithText(tr.save).performClick()
        ui.waitForIdle()
        val profile = docs("user_profiles").single { it.id == uid }
        assertEquals("Rook" to "WLF", profile.getString("callsign") to profile.getString("clanTag"))
        ui.onNodeWithText("[WLF]").assertExists()

        ui.onNodeWithTag("invite_friend_btn").performClick()
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("Rook", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun leaderboardRanksSurvivorsByXp() {
        put("user_profiles", "a", "uid" to "a", "callsign" to "Low", "xp" to 100)
        put("user_profiles", "b", "uid" to "b", "callsign" to "Top", "xp" to 900)
        put("user_profiles", "c", "uid" to "c", "callsign" to "Mid", "xp" to 500)
        open(HubTab.SOCIAL)
        listOf("#1  Top  900 XP", "#2  Mid  500 XP", "#3  Low  100 XP").forEach { ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it)) }
    }

    @Test
    fun aSignedInSurvivorFoundsAClanAndItsDiscordLinkOpens() {
        val uid = signIn("lead@mail.example").uid
        open(HubTab.SOCIAL, "clans")
        ui.onNodeWithTag("create_clan_btn").performClick()
        ui.onNodeWithText("اسم المجموعة*").performTextInput("Wolves")
        ui.onNodeWithText("علامة*").performTextInput("wlf")
        ui.onNodeWithText("رابط ديسكورد").performTextInput("https://discord.gg/wolves")
        ui.onNodeWithText("إنشاء المجموعة").performClick()
        ui.waitForIdle()
        val clan = docs("clans").single()
        assertEquals(listOf("Wolves", "WLF", uid, false), listOf(clan.getString("name"), clan.getString("tag"), clan.getString("leaderUid"), clan.getBoolean("verified")))
        ui.onNodeWithText("Discord").performClick()
        assertEquals("https://discord.gg/wolves", nextStarted().dataString)
    }

    @Test
    fun clanFormNeedsTwoCharacterNameAndTagAndTheStoreRefusesAPlainHttpDiscordLink() {
        signIn("lead@mail.example")
        open(HubTab.SOCIAL, "clans")
        ui.onNodeWithTag("create_clan_btn").performClick()
        ui.onNodeWithText("اسم المجموعة*").performTextInput("W")
        ui.onNodeWithText("علامة*").performTextInput("wolves pack")
        ui.onNodeWithText("WOLVES").assertExists()
        ui.onNodeWithText("إنشاء المجموعة").assertIsNotEnabled()
        ui.onNodeWithText("W").performTextInput("o")
        ui.onNodeWithText("إنشاء المجموعة").assertIsEnabled()
        ui.onNodeWithText("رابط ديسكورد").performTextInput("http://discord.gg/wolves")
        ui.onNodeWithText("إنشاء المجموعة").performClick()
        ui.waitForIdle()
        assertTrue(docs("clans").isEmpty())
        ui.onNodeWithTag("hub_feedback").assertExists()
        ui.onNodeWithText("إنشاء المجموعة").assertExists()
    }

    @Test
    fun anAdminVerifiesAndDeletesAClan() {
        put("clans", "c1", "name" to "Wolves", "tag" to "WLF", "leaderUid" to "someone", "verified" to false)
        signIn("owner@mail.example")
        open(HubTab.SOCIAL, "clans")
        ui.onNodeWithText("توثيق ✓").performClick()
        ui.waitForIdle()
        assertEquals(true, docs("clans").single().getBoolean("verified"))
        ui.onNodeWithText("إلغاء التوثيق").assertExists()
        ui.onNodeWithContentDescription("Delete").performClick()
        ui.waitForIdle()
        assertTrue(docs("clans").isEmpty())
    }

    @Test
    fun lobbyMessageIsCutTo240CharactersSentShownAndDeletedByItsAuthor() {
        val uid = signIn("chat@mail.example").uid
        open(HubTab.SOCIAL, "chat")
        ui.onNodeWithTag("lobby_chat_input").performTextInput("a".repeat(300))
        ui.onNodeWithTag("lobby_chat_send_btn").performClick()
        ui.waitForIdle()
        val msg = docs("lobby_messages").single()
        assertEquals(240 to uid, msg.getString("text")!!.length to msg.getString("senderUid"))
        ui.onNodeWithText("a".repeat(240)).assertExists()
        ui.onNodeWithContentDescription("Delete").performClick()
        ui.waitForIdle()
        assertTrue(docs("lobby_messages").isEmpty())
    }

    @Test
    fun clanDeleteIsForAnAdminOrTheLeaderVerifyForAnAdminAndMessageDeleteForAnAdminOrTheAuthor() {
        put("clans", "c1", "name" to "Wolves", "tag" to "WLF", "leaderUid" to "uid-lead")
        put("lobby_messages", "m1", "senderUid" to "uid-lead", "senderName" to "Lead", "text" to "hi")
        fun controls(email: String): List<Boolean> {
            signIn(email)
            open(HubTab.SOCIAL, "clans")
            val clan = listOf("توثيق ✓", "Delete").map { label ->
                runCatching { (if (label == "Delete") ui.onNodeWithContentDescription(label) else ui.onNodeWithText(label)).assertExists() }.isSuccess
            }
            ui.onNodeWithTag("social_subtab_chat").performClick()
            return clan + runCatching { ui.onNodeWithContentDescription("Delete").assertExists() }.isSuccess
        }
        assertEquals(listOf(false, true, true), controls("lead@mail.example"))
        assertEquals(listOf(false, false, false), controls("other@mail.example"))
        assertEquals(listOf(true, true, true), controls("owner@mail.example"))
    }
}

/*
 * Drives MainActivity under Robolectric through the hub's Social, Roster and About tabs, acting on
 * Compose nodes by tag, text or content description and then checking both the Firestore documents
 * written and what the screen shows. open picks the tab through the activity's view model and can
 * then click a Social sub-tab. put seeds documents before or during a test, and nextStarted and
 * clipboardText read back the intents and clipboard text the app produced. Each test signs in (or
 * stays signed out) before opening a tab, so the account in force decides which controls exist.
 */
package com.example.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.AppTestHost
import com.example.MainActivity
import com.example.model.LauncherLanguage
import com.example.docs
import com.example.onMain
import com.example.signIn
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Social, Roster and About tabs from MainActivity through the hub, read back from the store and the screen. */
@RunWith(RobolectricTestRunner::class)
class SocialRosterAboutTest {
    /**
     * Order 0 makes AppTestHost the outer rule, so its setup runs before the compose rule at order
     * 1 launches the activity, and its teardown runs after the activity is gone.
     */
    @get:Rule(order = 0) val host = AppTestHost()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    /**
     * The Arabic string table, used to find the save button by its label; the Arabic literals
     * typed into finders below must match what the screen shows in the same language.
     */
    private val tr = stringsFor(LauncherLanguage.AR)
    /**
     * A getter, so the instance is looked up at each use and not while the test object is built,
     * which happens before any rule has run.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * The hub tab is set on the UI thread, and the first waitForIdle lets composition settle
     * before the sub-tab is looked up. socialSection is the suffix of a "social_subtab_" tag, so
     * "clans" clicks social_subtab_clans, while null leaves the tab on its default section.
     */
    private fun open(tab: HubTab, socialSection: String? = null) {
        ui.runOnUiThread { ui.activity.viewModel.openHub(tab) }
        ui.waitForIdle()
        socialSection?.let { ui.onNodeWithTag("social_subtab_$it").performClick() }
        ui.waitForIdle()
    }

    /**
     * set replaces the whole document with exactly the given fields, and the write is awaited
     * inside onMain. For example, put("clans", "c1", "name" to "Wolves") leaves clans/c1 as {name:
     * Wolves}.
     */
    private fun put(collection: String, id: String, vararg fields: Pair<String, Any>) =
        onMain { db.collection(collection).document(id).set(mapOf(*fields)).await() }

    /**
     * Robolectric records every activity start on the application's shadow, and each call removes
     * the oldest one, so two calls in a row read two launches in order.
     */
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
        // The profile document's id is the signed-in user's uid.
        val profile = docs("user_profiles").single { it.id == uid }
        assertEquals("Rook" to "WLF", profile.getString("callsign") to profile.getString("clanTag"))
        ui.onNodeWithText("[WLF]").assertExists()

        ui.onNodeWithTag("invite_friend_btn").performClick()
        // Invite is expected to open a chooser whose wrapped send intent carries text that
        // mentions the saved callsign.
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra overload is deprecated, and the suppression covers only
        // the next statement.
        @Suppress("DEPRECATION")
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Rook"))
    }

    @Test
    fun leaderboardRanksSurvivorsByXp() {
        // Profiles are seeded out of XP order (100, 900, 500), so a list that kept insertion order
        // would show Low first instead of ranking Top #1, Mid #2 and Low #3.
        put("user_profiles", "a", "uid" to "a", "callsign" to "Low", "xp" to 100)
        put("user_profiles", "b", "uid" to "b", "callsign" to "Top", "xp" to 900)
        put("user_profiles", "c", "uid" to "c", "callsign" to "Mid", "xp" to 500)
        open(HubTab.SOCIAL)
        // performScrollToNode fails when no row has that exact text, so each expected "#rank  name
        // XP" string must appear with its rank number inside the scrollable container.
        listOf("#1  Top  900 XP", "#2  Mid  500 XP", "#3  Low  100 XP").forEach { ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it)) }
    }

    @Test
    fun aSignedInSurvivorFoundsAClanAndItsDiscordLinkOpens() {
        val uid = signIn("lead@mail.example").uid
        open(HubTab.SOCIAL, "clans")
        ui.onNodeWithTag("create_clan_btn").performClick()
        // The tag is typed in lower case and asserted below as "WLF" in the stored clan.
        ui.onNodeWithText("اسم المجموعة*").performTextInput("Wolves")
        ui.onNodeWithText("علامة*").performTextInput("wlf")
        ui.onNodeWithText("رابط ديسكورد").performTextInput("https://discord.gg/wolves")
        ui.onNodeWithText("إنشاء المجموعة").performClick()
        ui.waitForIdle()
        val clan = docs("clans").single()
        // A new clan is stored unverified, with the signed-in user as its leader.
        assertEquals(listOf("Wolves", "WLF", uid, false), listOf(clan.getString("name"), clan.getString("tag"), clan.getString("leaderUid"), clan.getBoolean("verified")))
        ui.onNodeWithText("Discord").performClick()
        // The Discord button launches an intent whose data is the stored link, unchanged.
        assertEquals("https://discord.gg/wolves", nextStarted().dataString)
    }

    @Test
    fun clanFormNeedsTwoCharacterNameAndTagAndTheStoreRefusesAPlainHttpDiscordLink() {
        signIn("lead@mail.example")
        open(HubTab.SOCIAL, "clans")
        ui.onNodeWithTag("create_clan_btn").performClick()
        // A one-character name keeps the create button disabled; the tag text "wolves pack" is
        // expected to show as WOLVES.
        ui.onNodeWithText("اسم المجموعة*").performTextInput("W")
        ui.onNodeWithText("علامة*").performTextInput("wolves pack")
        ui.onNodeWithText("WOLVES").assertExists()
        ui.onNodeWithText("إنشاء المجموعة").assertIsNotEnabled()
        // The name field is found by its current text "W", and typing "o" makes it "Wo", two
        // characters, which enables the button.
        ui.onNodeWithText("W").performTextInput("o")
        ui.onNodeWithText("إنشاء المجموعة").assertIsEnabled()
        // The form accepts an http link, so the refusal comes only when the write is made: no clan
        // document exists, hub_feedback appears and the create form stays open.
        ui.onNodeWithText("رابط ديسكورد").performTextInput("http://discord.gg/wolves")
        ui.onNodeWithText("إنشاء المجموعة").performClick()
        ui.waitForIdle()
        assertTrue(docs("clans").isEmpty())
        ui.onNodeWithTag("hub_feedback").assertExists()
        ui.onNodeWithText("إنشاء المجموعة").assertExists()
    }

    @Test
    fun anAdminVerifiesAndDeletesAClan() {
        // The clan is unverified and led by another uid, so the owner account reaches verify and
        // delete through its own role and not through leadership.
        put("clans", "c1", "name" to "Wolves", "tag" to "WLF", "leaderUid" to "someone", "verified" to false)
        signIn("owner@mail.example")
        open(HubTab.SOCIAL, "clans")
        ui.onNodeWithText("توثيق ✓").performClick()
        ui.waitForIdle()
        assertEquals(true, docs("clans").single().getBoolean("verified"))
        // After verifying, the button's label switches to the un-verify text.
        ui.onNodeWithText("إلغاء التوثيق").assertExists()
        ui.onNodeWithContentDescription("Delete").performClick()
        ui.waitForIdle()
        assertTrue(docs("clans").isEmpty())
    }

    @Test
    fun lobbyMessageIsCutTo240CharactersSentShownAndDeletedByItsAuthor() {
        val uid = signIn("chat@mail.example").uid
        open(HubTab.SOCIAL, "chat")
        // 300 characters are typed, and the stored text and the shown message are both expected to
        // hold exactly 240, with the sender's uid.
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
    fun anAdminsLobbyMessageReadsBackWithTheAdminBadge() {
        signIn("owner@mail.example")
        open(HubTab.SOCIAL, "chat")
        ui.onNodeWithTag("lobby_chat_input").performTextInput("hello")
        ui.onNodeWithTag("lobby_chat_send_btn").performClick()
        ui.waitForIdle()
        // A message sent by the owner account is stored with isAdminBadge true and shows the ADMIN
        // label.
        assertEquals(true, docs("lobby_messages").single().getBoolean("isAdminBadge"))
        ui.onNodeWithText("ADMIN").assertExists()
    }

    @Test
    fun clanDeleteIsForAnAdminOrTheLeaderVerifyForAnAdminAndMessageDeleteForAnAdminOrTheAuthor() {
        put("clans", "c1", "name" to "Wolves", "tag" to "WLF", "leaderUid" to "uid-lead")
        put("lobby_messages", "m1", "senderUid" to "uid-lead", "senderName" to "Lead", "text" to "hi")
        // Returns three flags in this order: verify shown for the clan, delete shown for the clan,
        // and delete shown for the message. runCatching turns a failed assertExists into false.
        // Each call signs in again and reopens the tab, so the flags belong to that account.
        fun controls(email: String): List<Boolean> {
            signIn(email)
            open(HubTab.SOCIAL, "clans")
            val clan = listOf("توثيق ✓", "Delete").map { label ->
                runCatching { (if (label == "Delete") ui.onNodeWithContentDescription(label) else ui.onNodeWithText(label)).assertExists() }.isSuccess
            }
            ui.onNodeWithTag("social_subtab_chat").performClick()
            return clan + runCatching { ui.onNodeWithContentDescription("Delete").assertExists() }.isSuccess
        }
        // The lead account both leads c1 and wrote m1, so it gets both deletes but not verify.
        assertEquals(listOf(false, true, true), controls("lead@mail.example"))
        // An account that is neither leader, author nor owner gets no control.
        assertEquals(listOf(false, false, false), controls("other@mail.example"))
        assertEquals(listOf(true, true, true), controls("owner@mail.example"))
    }

    /**
     * Reads the first item of the primary clip; the !! throws if nothing has been copied yet.
     */
    private fun clipboardText(): String =
        (ui.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun rosterShowsTheDefaultsForAnEmptyCollectionThenTheStoredMembersWithProfileAndCopyableDiscordTag() {
        open(HubTab.ROSTER)
        // With roster_members empty, the tab shows built-in default cards.
        ui.onNodeWithTag("roster_card_default_leader_kestrel").assertExists()
        put("roster_members", "m1", "name" to "Nova", "division" to "leader", "rankBadge" to "LEAD", "discordTag" to "nova#1", "bio" to "Runs the squad.")
        // A member added after the tab is open replaces the defaults without the tab being
        // reopened.
        ui.waitForIdle()
        ui.onNodeWithTag("roster_card_default_leader_kestrel").assertDoesNotExist()
        ui.onNodeWithText("DC • nova#1").performScrollTo().performClick()
        assertEquals("nova#1", clipboardText())
        // The card tag is built from the document id, so "roster_card_m1" pins the name text to
        // this card. useUnmergedTree is needed to match the text node inside it.
        ui.onNode(hasText("Nova") and hasAnyAncestor(hasTestTag("roster_card_m1")), useUnmergedTree = true).performClick()
        ui.onNodeWithTag("roster_profile_dialog").assertExists()
        ui.onNodeWithText("Runs the squad.").assertExists()
    }

    @Test
    fun anAdminAddsEditsWithAPhotoAndDeletesARosterMember() {
        signIn("owner@mail.example")
        open(HubTab.ROSTER)
        ui.onNodeWithTag("admin_add_roster_member_button").performClick()
        ui.onNodeWithTag("roster_field_name").performTextInput("Nova")
        ui.onNodeWithTag("roster_field_rank").performTextInput("LEAD")
        ui.onNodeWithTag("roster_editor_save").performClick()
        ui.waitForIdle()
        // The first write seeds the five defaults beside the new member.
        assertEquals(6, docs("roster_members").size)
        val id = docs("roster_members").single { it.getString("name") == "Nova" }.id

        ui.onNodeWithTag("edit_roster_member_$id").performScrollTo().performClick()
        ui.onNodeWithTag("roster_field_rank").performTextReplacement("CO-LEAD")
        // The photo picker is started for result with ACTION_GET_CONTENT. The test answers it with
        // the file Uri of a 300x200 PNG written to the cache dir, delivered on the UI thread as
        // the activity would receive it.
        ui.onNodeWithText("Pick photo").performClick()
        val shadow = shadowOf(ui.activity)
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = File(ui.activity.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ui.runOnUiThread { shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
        // The image loads asynchronously, so the test waits up to 10 s until the "Remove photo"
        // control appears before saving.
        ui.waitUntil(10_000) { runCatching { ui.onNodeWithText("Remove photo").assertExists() }.isSuccess }
        ui.onNodeWithTag("roster_editor_save").performClick()
        ui.waitForIdle()
        val edited = docs("roster_members").single { it.id == id }
        assertEquals("CO-LEAD", edited.getString("rankBadge"))
        // The chosen photo is stored in the member document as a base64 string.
        assertTrue(edited.getString("photoBase64")!!.isNotBlank())

        ui.onNodeWithTag("delete_roster_member_$id").performScrollTo().performClick()
        ui.waitForIdle()
        assertNull(docs("roster_members").firstOrNull { it.id == id })
    }

    @Test
    fun aboutShowsTheBioLinksAndVideosAndOpensSharesAndCopiesALink() {
        val link = "https://instagram.example/z4k"
        put("about_config", "main", "bio" to "We survive.", "instagramUrl" to link)
        put("community_videos", "v1", "title" to "Trailer", "url" to "https://video.example/t", "featured" to true)
        open(HubTab.ABOUT)
        ui.onNodeWithText("We survive.").assertExists()
        ui.onNodeWithText("Trailer").assertExists()
        // Only the Instagram link is stored, and the assertion expects exactly four "Coming soon"
        // placeholders.
        ui.onAllNodesWithText("Coming soon").assertCountEquals(4)
        ui.onNodeWithTag("about_link_open_instagram").performScrollTo().performClick()
        assertEquals(link, nextStarted().dataString)
        ui.onNodeWithTag("about_link_share_instagram").performScrollTo().performClick()
        @Suppress("DEPRECATION")
        assertEquals("Instagram: $link", nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        ui.onNodeWithTag("about_link_copy_instagram").performScrollTo().performClick()
        assertEquals(link, clipboardText())
    }

    @Test
    fun staffSaveTheBioAndLinksAndAPlainHttpLinkIsRefused() {
        signIn("owner@mail.example")
        open(HubTab.ABOUT)
        ui.onNodeWithTag("about_edit_links_btn").performClick()
        // Field 0 is the bio and field 1 the Instagram link.
        ui.onNodeWithTag("about_field_0").performTextReplacement("New bio")
        ui.onNodeWithTag("about_field_1").performTextReplacement("http://instagram.example/z4k")
        ui.onNodeWithTag("about_save_btn").performClick()
        ui.waitForIdle()
        // An http link makes the whole save fail, bio included, so no config document is written.
        assertTrue(docs("about_config").isEmpty())
        ui.onNodeWithTag("about_field_1").performTextReplacement("https://instagram.example/z4k")
        ui.onNodeWithTag("about_save_btn").performClick()
        ui.waitForIdle()
        val config = docs("about_config").single()
        assertEquals("New bio" to "https://instagram.example/z4k", config.getString("bio") to config.getString("instagramUrl"))
        // A successful save closes the links dialog and the new bio shows at once.
        ui.onNodeWithTag("about_links_dialog").assertDoesNotExist()
        ui.onNodeWithText("New bio").assertExists()
    }

    @Test
    fun staffAddEditAndDeleteACommunityVideo() {
        signIn("owner@mail.example")
        open(HubTab.ABOUT)
        ui.onNodeWithTag("about_add_video_btn").performScrollTo().performClick()
        ui.onNodeWithTag("video_field_title").performTextInput("Trailer")
        ui.onNodeWithTag("video_field_url").performTextInput("https://video.example/t")
        ui.onNodeWithTag("video_save_btn").performClick()
        ui.waitForIdle()
        // The new video's generated id builds the edit and delete tags used below.
        val id = docs("community_videos").single().id
        ui.onNodeWithTag("about_video_edit_$id").performScrollTo().performClick()
        ui.onNodeWithTag("video_field_title").performTextReplacement("Trailer 2")
        ui.onNodeWithTag("video_save_btn").performClick()
        ui.waitForIdle()
        assertEquals("Trailer 2", docs("community_videos").single().getString("title"))
        ui.onNodeWithTag("about_video_delete_$id").performScrollTo().performClick()
        ui.waitForIdle()
        assertTrue(docs("community_videos").isEmpty())
    }
}

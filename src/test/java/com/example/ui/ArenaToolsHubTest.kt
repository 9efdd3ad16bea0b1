/*
 * Drives the hub's ARENA and TOOLS tabs through the activity's view model, then checks each action
 * in up to three places. The first is the Compose semantics tree, where nodes are found by test
 * tag or text after scrolling the tab's list. The second is Firestore documents read back by path,
 * and the third is the preferences and the JavaScript last evaluated in the page's WebView. Data
 * seeded with put goes through the same FirebaseFirestore instance the screen reads, and each
 * write is followed by waitForIdle so listeners recompose before asserting. Tests that need a user
 * sign in before calling open.
 */
package com.example.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.AppTestHost
import com.example.MainActivity
import com.example.data.LauncherPrefsStore
import com.example.model.GraphicsPreset
import com.example.model.LauncherLanguage
import com.example.model.ReportCategory
import com.example.model.ReportStatus
import com.example.docs
import com.example.findWebView
import com.example.onMain
import com.example.signIn
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The hub's ARENA and TOOLS tabs from MainActivity, against the Firestore and Auth stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ArenaToolsHubTest {
    /**
     * Not a rule by itself: the chain below wraps it in AppTestHost, so the host's setup runs
     * before the activity launches and its teardown after the activity closes.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppTestHost()).around(compose)

    /**
     * Expected labels come from AR_STRINGS, matching the AR language that resetPrefs restores
     * after every test.
     */
    private val ar = AR_STRINGS
    /**
     * A getter, so each use asks for the current instance instead of holding one captured before
     * the rules ran.
     */
    private val db get() = FirebaseFirestore.getInstance()

    @After
    fun resetPrefs() {
        val ctx = compose.activity
        LauncherPrefsStore.setLanguage(ctx, LauncherLanguage.AR)
        LauncherPrefsStore.setGraphicsPreset(ctx, GraphicsPreset.BALANCED)
        LauncherPrefsStore.setBloodEffectsEnabled(ctx, true)
        LauncherPrefsStore.setZombie3dSpinEnabled(ctx, true)
    }

    /**
     * The hub is opened on the UI thread because openHub changes state Compose observes;
     * waitForIdle lets the sheet compose before any lookup.
     */
    private fun open(tab: HubTab) {
        compose.runOnUiThread { compose.activity.viewModel.openHub(tab) }
        compose.waitForIdle()
    }

    /** Scrolls the tab's list to the node [matcher] finds (failing when there is none) and returns it. */
    private fun find(matcher: SemanticsMatcher) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher).let { compose.onNode(matcher) }
    /**
     * Matches by test tag after scrolling the tab's list to it.
     */
    private fun tag(t: String) = find(hasTestTag(t))
    /**
     * Substring matching lets a label be found even when it carries extra text such as counts or
     * icons.
     */
    private fun text(t: String) = find(hasText(t, substring = true))

    /**
     * Splits the path at its last slash, so "promo_codes/GIFT10" writes document GIFT10 in
     * collection promo_codes. The write is awaited, then the UI is allowed to settle.
     */
    private fun put(path: String, data: Map<String, Any?>) =
        onMain { db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).set(data).await() }.also { compose.waitForIdle() }
    /**
     * Same path split as put, returning the snapshot so tests can read fields the UI wrote.
     */
    private fun doc(path: String) = onMain { db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().await() }

    /**
     * The page state is whatever JavaScript the WebView's shadow saw last; the !! fails the test
     * if no WebView is found in the window.
     */
    private fun pageState(): String = shadowOf(findWebView(compose.activity.window.decorView)!!).lastEvaluatedJavascript

    /**
     * Used after each signed-out action: the Google sign-in button proves the dialog opened, and
     * the cancel label closes it before the next step.
     */
    private fun signInDialogShownAndClosed() {
        compose.onNodeWithTag("google_sign_in_button").assertExists()
        compose.onNodeWithText(ar.cancel).performClick()
        compose.waitForIdle()
    }

    @Test
    fun dailyCheckInGivesXpAndStreakOnceADay() {
        val uid = signIn("rook@mail.example").uid
        open(HubTab.ARENA)
        tag("daily_checkin_button").performClick()
        compose.waitForIdle()
        val profile = doc("user_profiles/$uid")
        // The stored day key is expected in UTC, so today's date is formatted in UTC too; in the
        // device zone it could differ near midnight.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        // One check-in from an empty profile should give 50 XP, a streak of 1 and today's key.
        assertEquals(listOf(50L, 1L, today), listOf(profile.getLong("xp"), profile.getLong("streak"), profile.getString("lastCheckInDay")))
        text("سلسلتك: 1 يوم • إجمالي XP: 50")
        // A second check-in the same day is refused: the button is off.
        tag("daily_checkin_button").assertTextContains(ar.checkInDone).assertIsNotEnabled()
    }

    @Test
    fun redeemingACodeAddsXpAndListsMyClaim() {
        // maxUses 5 with usedCount 0 leaves room for this claim; the code is stored upper-case
        // while the user types it lower-case below.
        put("promo_codes/GIFT10", mapOf("code" to "GIFT10", "rewardLabel" to "Medkit", "xpBonus" to 100, "maxUses" to 5, "usedCount" to 0, "active" to true))
        val uid = signIn("rook@mail.example").uid
        open(HubTab.ARENA)
        tag("redeem_code_input").performTextInput("gift10")
        tag("redeem_code_input").assertTextContains("GIFT10")
        tag("redeem_code_button").performClick()
        compose.waitForIdle()
        // The claim document is keyed code_uid, here GIFT10_<uid>, and the redemption also bumps
        // usedCount from 0 to 1 and credits xpBonus 100.
        assertTrue(doc("redeem_claims/GIFT10_$uid").exists())
        assertEquals(1L, doc("promo_codes/GIFT10").getLong("usedCount"))
        assertEquals(100L, doc("user_profiles/$uid").getLong("xp"))
        text("• GIFT10 — Medkit")
        // The input is upper-cased and capped at 32 characters.
        tag("redeem_code_input").performTextReplacement("a".repeat(40))
        // 40 typed "a" characters become exactly 32 "A": upper-cased and cut. substring = false
        // makes the length part of the check.
        tag("redeem_code_input").assertTextContains("A".repeat(32), substring = false)
    }

    @Test
    fun activeEventsShowTheirRewardAndALiveCountdown() {
        val now = System.currentTimeMillis()
        // e1 began an hour ago and ends in two hours (7,200,000 ms), so its countdown reads
        // 01:59:xx once a moment has passed.
        put("community_events/e1", mapOf("title" to "Blood Moon", "reward" to "2x XP", "startsAtMillis" to now - 3_600_000, "endsAtMillis" to now + 7_200_000, "active" to true))
        // e2 starts one second short of 24 hours from now, so it shows "starts in" with 23:59:xx.
        put("community_events/e2", mapOf("title" to "Siege", "reward" to "Crate", "startsAtMillis" to now + 86_400_000 - 1_000, "endsAtMillis" to now + 172_800_000, "active" to true))
        // e3 is inactive and must not appear anywhere in the list.
        put("community_events/e3", mapOf("title" to "Hidden", "startsAtMillis" to now, "endsAtMillis" to now + 7_200_000, "active" to false))
        open(HubTab.ARENA)
        text("🎁 2x XP")
        tag("event_countdown_e1").assertTextContains("ينتهي بعد 01:59:", substring = true)
        tag("event_countdown_e2").assertTextContains("يبدأ بعد 23:59:", substring = true)
        assertThrows(AssertionError::class.java) { text("Hidden") }
        fun countdown() = tag("event_countdown_e1").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        val before = countdown()
        // Both real time and the Compose test clock move 1.1 s, so the countdown text must change
        // whichever source drives its tick.
        Thread.sleep(1_100)
        compose.mainClock.advanceTimeBy(1_100)
        assertNotEquals(before, countdown())
    }

    @Test
    fun aVoteMarksMyOptionAndARevoteReplacesIt() {
        // Three options, indexed 0 Axe, 1 Bow and 2 Gun, which is how the poll_option_p1_<index>
        // tags are numbered.
        put("community_polls/p1", mapOf("question" to "Best weapon?", "options" to listOf("Axe", "Bow", "Gun"), "open" to true))
        val uid = signIn("rook@mail.example").uid
        open(HubTab.ARENA)
        tag("poll_option_p1_1").performClick()
        compose.waitForIdle()
        // The vote document is keyed poll_uid, here p1_<uid>, and stores the chosen index.
        assertEquals(1L, doc("poll_votes/p1_$uid").getLong("optionIndex"))
        text("✓ Bow")
        tag("poll_option_p1_2").performClick()
        compose.waitForIdle()
        // After the revote there is still one vote document, now holding index 2, so a revote
        // overwrites rather than adds.
        assertEquals(listOf(2L), docs("poll_votes").map { it.getLong("optionIndex") })
        text("✓ Gun")
        // One vote out of one makes Gun 100% with a count of 1.
        tag("poll_option_p1_2").assertTextContains("100% (1)")
    }

    @Test
    fun aReportIsSentAndMyReportsShowItsStatusAndTheAdminReply() {
        val uid = signIn("rook@mail.example").uid
        open(HubTab.TOOLS)
        // A padded three-letter description with no target name leaves the submit button disabled.
        tag("report_desc_input").performTextInput("  abc  ")
        tag("submit_report_btn").assertIsNotEnabled()
        tag("report_target_input").performTextInput("Viper")
        tag("report_desc_input").performTextReplacement("Wallhack near the bridge")
        tag("submit_report_btn").performClick()
        compose.waitForIdle()
        val report = docs("player_reports").single()
        // No category was picked, so the report is expected to carry CHEATER, and a new report
        // starts OPEN.
        assertEquals(listOf(uid, "Viper", ReportCategory.CHEATER.raw, ReportStatus.OPEN.raw),
            listOf("userId", "targetName", "category", "status").map { report.getString(it) })
        text("${ReportCategory.CHEATER.labelAr} • Viper")
        text(ReportStatus.OPEN.labelAr)
        // An admin-side update written straight to Firestore must reach the user's list through
        // its listener, showing the new status and the reply line.
        onMain { db.collection("player_reports").document(report.id).update(mapOf("status" to ReportStatus.RESOLVED.raw, "adminNote" to "Banned 7 days")).await() }
        compose.waitForIdle()
        text("رد الإدارة: Banned 7 days")
        text(ReportStatus.RESOLVED.labelAr)
    }

    @Test
    fun signedOutActionsOpenTheSignInDialogAndWriteNothing() {
        put("community_polls/p1", mapOf("question" to "Best weapon?", "options" to listOf("Axe", "Bow"), "open" to true))
        open(HubTab.ARENA)
        tag("daily_checkin_button").assertTextContains(ar.checkInSignIn).performClick()
        signInDialogShownAndClosed()
        tag("redeem_code_button").performClick()
        signInDialogShownAndClosed()
        tag("poll_option_p1_0").performClick()
        signInDialogShownAndClosed()
        open(HubTab.TOOLS)
        tag("submit_report_btn").assertTextContains(ar.reportSignInPrompt).performClick()
        signInDialogShownAndClosed()
        // None of the four collections a signed-out action could touch gains a document.
        assertEquals(0, listOf("user_profiles", "redeem_claims", "poll_votes", "player_reports").sumOf { docs(it).size })
    }

    @Test
    fun eachKillSwitchHidesItsSection() {
        signIn("rook@mail.example")
        // Each launcher_config flag maps to a matcher for the section it controls; linkedMapOf
        // keeps the order stable.
        val sections = linkedMapOf(
            "checkInEnabled" to hasTestTag("daily_checkin_button"),
            "redeemEnabled" to hasTestTag("redeem_code_input"),
            "eventsEnabled" to hasText(ar.eventsHeader, substring = true),
            "pollsEnabled" to hasText(ar.pollsHeader, substring = true),
        )
        open(HubTab.ARENA)
        sections.forEach { (flag, matcher) ->
            put("launcher_config/main", mapOf(flag to false))
            assertThrows(AssertionError::class.java) { find(matcher) }
            sections.filterKeys { it != flag }.values.forEach { find(it) }
        }
        // Reports live on the TOOLS tab and are checked the same way, off and then back on.
        put("launcher_config/main", mapOf("reportsEnabled" to false))
        open(HubTab.TOOLS)
        assertThrows(AssertionError::class.java) { tag("submit_report_btn") }
        put("launcher_config/main", mapOf("reportsEnabled" to true))
        tag("submit_report_btn")
    }

    @Test
    fun graphicsPresetAndEffectTogglesAreStoredAndSentToThePage() {
        open(HubTab.TOOLS)
        tag("gfx_preset_zero_lag").performClick()
        tag("toggle_blood_effects").performClick()
        tag("toggle_zombie_3d").performClick()
        compose.waitForIdle()
        tag("gfx_preset_zero_lag").assertIsSelected()
        tag("toggle_blood_effects").assertIsOff()
        tag("toggle_zombie_3d").assertIsOff()
        // The getBoolean defaults are true, so false can only come from a stored value.
        val stored = compose.activity.getSharedPreferences("z4k_launcher_user_prefs", Context.MODE_PRIVATE)
        assertEquals(listOf<Any?>("zero_lag", false, false),
            listOf(stored.getString("graphics_preset", null), stored.getBoolean("blood_effects_enabled", true), stored.getBoolean("zombie_3d_spin_enabled", true)))
        val page = pageState()
        // The page receives the same choices as JSON, and the zero_lag preset also carries an
        // fpsCap of 30.
        listOf("\"graphicsPreset\":\"zero_lag\"", "\"fpsCap\":30", "\"bloodEffectsEnabled\":false", "\"zombie3dSpinEnabled\":false")
            .forEach { assertTrue(it, it in page) }
    }

    @Test
    fun switchingToEnglishChangesTheTextAndFlipsTheLayoutDirection() {
        open(HubTab.TOOLS)
        // True when the close button's left edge lies left of the sheet's centre, as it does in
        // the right-to-left Arabic layout.
        fun closeOnLeft() = compose.onNodeWithTag("hub_close").fetchSemanticsNode().boundsInRoot.left <
            compose.onNodeWithTag("hub_sheet").fetchSemanticsNode().boundsInRoot.center.x
        assertTrue(closeOnLeft())
        tag("lang_chip_en").performClick()
        compose.waitForIdle()
        assertEquals(LauncherLanguage.EN, LauncherPrefsStore.state.value.language)
        compose.onNodeWithText(EN_STRINGS.tabTools).assertExists()
        assertTrue(!closeOnLeft())
        // The language change is also pushed to the page state.
        assertTrue("\"language\":\"en\"" in pageState())
    }

    @Test
    fun guideTopicsOpenOneAtATimeAndTheQuickServerCardLeavesTheHubToPlay() {
        open(HubTab.TOOLS)
        // The default guide topic is expanded when TOOLS opens.
        text("استخدم عصا التحكم")
        tag("guide_topic_zombies").performClick()
        text("Walker")
        // Opening the zombies topic collapses the default one, so only one topic's body shows at a
        // time.
        assertThrows(AssertionError::class.java) { text("استخدم عصا التحكم") }
        tag("guide_topic_zombies").performClick()
        // A second tap on the open topic closes it.
        assertThrows(AssertionError::class.java) { text("Walker") }
        tag("quick_server_offline_btn").performClick()
        compose.waitForIdle()
        // The quick server button closes the hub sheet to start play.
        compose.onNodeWithTag("hub_sheet").assertDoesNotExist()
    }
}

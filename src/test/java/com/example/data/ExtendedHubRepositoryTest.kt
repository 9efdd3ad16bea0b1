/*
 * Runs ExtendedHubRepository against a Firestore instance with a random name; JUnit builds a new
 * instance of the class for each test, so every test gets its own database. Each test signs in
 * fresh Google accounts so that writes land under new uids. Results are checked through the
 * repository's observe flows and by reading user_profiles, promo_codes and redeem_claims documents
 * directly. The tests cover check-in streaks and XP, promo-code limits and per-user claims, poll
 * revotes, staff roles by username key, reports, clan validation, and audit logs that follow only
 * successful admin writes.
 */
package com.example.data

import com.example.model.LauncherConfig
import com.example.model.ReportCategory
import com.example.model.ReportStatus
import com.example.model.StaffRole
import com.example.model.UserProfile
import com.example.onMain
import com.example.signInWithGoogle
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hub's repository rules against the Firestore and Auth stand-ins, as the view model calls them. */
@RunWith(RobolectricTestRunner::class)
class ExtendedHubRepositoryTest {
    private val db = FirebaseFirestore.getInstance("test-${UUID.randomUUID()}")
    private val repo = ExtendedHubRepository(db)

    /** Signs in a new Google account and returns its uid. */
    private suspend fun signInNewUser(): String =
        ("u" + UUID.randomUUID().toString().take(8)).also { signInWithGoogle("$it@mail.example", uid = it) }

    /**
     * Reads the stored profile directly, without the repository, to check XP and streak fields.
     */
    private suspend fun profile(uid: String): UserProfile? =
        db.collection("user_profiles").document(uid).get().await().toObject(UserProfile::class.java)

    @Test
    fun dailyCheckInStartsAStreakGrowsItTheNextDayAndRefusesASecondOneTheSameDay() = onMain {
        val uid = signInNewUser()
        // The first check-in gives streak 1 and 50 XP.
        assertEquals(1 to 50, repo.performDailyCheckIn("Rook").getOrThrow())
        assertEquals(50, profile(uid)!!.xp)
        // The stored day becomes yesterday: the next check-in continues the streak.
        db.collection("user_profiles").document(uid).update(mapOf("lastCheckInDay" to repo.todayUtcKey(-1))).await()
        // Continuing from yesterday gives streak 2 and 75 XP, for a total of 50 + 75 = 125.
        assertEquals(2 to 75, repo.performDailyCheckIn("Rook").getOrThrow())
        // A second check-in on the same day fails and leaves the stored values unchanged.
        assertTrue(repo.performDailyCheckIn("Rook").isFailure)
        val p = profile(uid)!!
        assertEquals(listOf(125, 2, 2, "Rook"), listOf(p.xp, p.streak, p.totalCheckIns, p.callsign))
    }

    @Test
    fun promoRedeemCountsAUseAndAClaimOncePerUserAndRefusesExhaustedOrInactiveCodes() = onMain {
        signInNewUser()
        val code = "GIFT-1"
        // " gift-1!" becomes the id "GIFT-1": trimmed, uppercased and with the "!" dropped; it
        // grants 100 XP for at most 2 uses.
        assertTrue(repo.createPromoCode(" gift-1!", "Skin", 100, 2, "Admin").isSuccess)
        val first = signInNewUser()
        assertEquals("Skin", repo.redeemPromoCode(code, "Ace").getOrThrow().rewardLabel)
        // The same user cannot redeem twice.
        assertTrue(repo.redeemPromoCode(code, "Ace").isFailure)
        val claims = repo.observeMyClaims(first).first()
        assertEquals(listOf(code to 100), claims.map { it.codeId to it.xpBonus })
        assertEquals(100, profile(first)!!.xp)
        signInNewUser()
        // A second user takes the second of the two uses.
        assertTrue(repo.redeemPromoCode(code, "Bo").isSuccess)
        val late = signInNewUser()
        // A third user is refused, and usedCount stays at 2.
        assertTrue(repo.redeemPromoCode(code, "Cy").isFailure)
        val stored = db.collection("promo_codes").document(code).get().await()
        assertEquals(2L, stored.getLong("usedCount"))
        repo.togglePromoCode(code, false, "Admin")
        db.collection("promo_codes").document(code).update(mapOf("usedCount" to 0)).await()
        // Even with usedCount reset to 0, the deactivated code is refused, and no claim document
        // named "<code>_<uid>" is written.
        assertTrue(repo.redeemPromoCode(code, "Cy").isFailure)
        assertFalse(db.collection("redeem_claims").document("${code}_$late").get().await().exists())
    }

    @Test
    fun aPollVoteIsReadBackForItsOptionAndARevoteReplacesIt() = onMain {
        val uid = signInNewUser()
        repo.voteOnPoll("p1", 1).getOrThrow()
        assertEquals(listOf(uid to 1), repo.observePollVotes().first().map { it.userId to it.optionIndex })
        repo.voteOnPoll("p1", 0).getOrThrow()
        // The revote replaces the earlier vote instead of adding a second entry.
        assertEquals(listOf(uid to 0), repo.observePollVotes().first().map { it.userId to it.optionIndex })
    }

    @Test
    fun staffRoleAssignRefusesANonStaffRoleAndIsReadBackByUsernameKey() = onMain {
        signInNewUser()
        val name = "Ann B."
        // PLAYER is not a staff role, so assigning it fails and the lookup stays PLAYER.
        assertTrue(repo.assignStaffAccountRole(name, StaffRole.PLAYER, null, "Owner").isFailure)
        assertEquals(StaffRole.PLAYER, repo.observeStaffRoleForUsername(name).first())
        repo.assignStaffAccountRole(name, StaffRole.ADMIN, "night shift", "Owner").getOrThrow()
        // Another spelling of the same name reaches the same document.
        assertEquals(StaffRole.ADMIN, repo.observeStaffRoleForUsername("  " + name.uppercase()).first())
        val record = repo.observeStaffAccounts().first().single()
        // The single record stores the role lowercased, along with the note.
        assertEquals(listOf("admin", "night shift"), listOf(record.role, record.note))
        repo.removeStaffAccountRole(record, "Owner").getOrThrow()
        // Removing the record brings the lookup back to PLAYER.
        assertEquals(StaffRole.PLAYER, repo.observeStaffRoleForUsername(name).first())
    }

    @Test
    fun aReportIsSubmittedOpenAndItsStatusUpdatedByStaff() = onMain {
        val reporter = signInNewUser()
        // A report with no target and the description " abc " is refused.
        assertTrue(repo.submitReport("Rook", ReportCategory.BUG, null, " abc ").isFailure)
        repo.submitReport("Rook", ReportCategory.CHEATER, "Villain", "wall hack in arena").getOrThrow()
        val mine = repo.observeReports(reporter, isAdmin = false).first().single()
        // A new report starts "open", with its category stored lowercased.
        assertEquals(listOf("open", "cheater", "Villain"), listOf(mine.status, mine.category, mine.targetName))
        val staff = signInNewUser()
        // Without admin visibility, a second user sees none of the first user's reports.
        assertTrue(repo.observeReports(staff, isAdmin = false).first().isEmpty())
        repo.updateReportStatus(mine.id, ReportStatus.RESOLVED, "banned", "Admin").getOrThrow()
        // With isAdmin true, the second user sees the report with its new status and note.
        val seen = repo.observeReports(staff, isAdmin = true).first().single()
        assertEquals(listOf("resolved", "banned"), listOf(seen.status, seen.adminNote))
    }

    @Test
    fun clanCreateValidatesItsFieldsAndNeedsASignedInUser() = onMain {
        FirebaseAuth.getInstance().signOut()
        // Signed out, creation fails even with fields that succeed later.
        assertTrue(repo.createClan("Wolves", "WLF", "", "Rook", 5, true, null).isFailure)
        val uid = signInNewUser()
        // A one-letter name, a seven-letter tag and an http Discord link each fail.
        assertTrue(repo.createClan("W", "WLF", "", "Rook", 5, true, null).isFailure)
        assertTrue(repo.createClan("Wolves", "TOOLONG", "", "Rook", 5, true, null).isFailure)
        assertTrue(repo.createClan("Wolves", "WLF", "", "Rook", 5, true, "http://discord.gg/x").isFailure)
        repo.createClan(" Wolves ", "wlf", "pack", "Rook", 900, true, "").getOrThrow()
        val clan = repo.observeClans().first().single()
        // The accepted clan has its name trimmed and its tag uppercased, member count 900 stored
        // as 500, verified false, and the empty Discord link as null.
        assertEquals(listOf("Wolves", "WLF", uid, 500, false), listOf(clan.name, clan.tag, clan.leaderUid, clan.memberCount, clan.verified))
        assertNull(clan.discordUrl)
    }

    @Test
    fun anAdminWriteIsAuditedAfterItSucceedsAndAFailedOneIsNot() = onMain {
        val admin = signInNewUser()
        repo.saveLauncherConfig(LauncherConfig(maintenanceMode = true, tickerText = " hi "), " Mod ").getOrThrow()
        // " hi " is stored as "hi", and the admin name " Mod " appears as "Mod" in the log.
        assertEquals(true to "hi", repo.observeLauncherConfig().first().let { it.maintenanceMode to it.tickerText })
        assertTrue(repo.togglePollOpen("no-such-poll", false, "Mod").isFailure)
        val logs = repo.observeAuditLogs(isAdmin = true).first()
        // The failed poll toggle left no log entry, so only UPDATE_CONFIG is present.
        assertEquals(listOf(Triple("UPDATE_CONFIG", "Mod", admin)), logs.map { Triple(it.action, it.adminName, it.adminUid) })
        // A non-admin observer gets no audit logs.
        assertTrue(repo.observeAuditLogs(isAdmin = false).first().isEmpty())
    }
}

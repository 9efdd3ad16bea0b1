package com.example.data

import com.example.model.StaffRole
import com.example.model.normalizeUsernameKey
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

// Holds the Firestore and auth handles and the observers for the hub collections,
// plus helpers for dates, document ids, URL checks and staff role assignment.
class ExtendedHubRepository(val db: FirebaseFirestore) {
    val auth = Firebase.auth

    /**
     * A blank uid is treated the same as being signed out.
     */
    fun requireUid(): String = auth.currentUser?.uid?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("يرجى تسجيل الدخول بحساب Google أولاً.")

    fun observeAuditLogs(isAdmin: Boolean): Flow<List<AdminAuditLog>> {
        if (!isAdmin) return flowOf(emptyList())
        return db.collection("audit_logs").snapshots().map { snap ->
            snap.documents.mapNotNull { it.toObject(AdminAuditLog::class.java) }.sortedByDescending { it.timestamp }
        }
    }

    fun observeClans(): Flow<List<Clan>> = db.collection("clans").snapshots().map { snap ->
        snap.documents.mapNotNull { it.toObject(Clan::class.java) }.sortedByDescending { it.points }
    }

    fun observeEvents(): Flow<List<CommunityEvent>> = db.collection("community_events").snapshots().map { snap ->
        snap.documents.mapNotNull { it.toObject(CommunityEvent::class.java) }
            .filter { it.endDate > System.currentTimeMillis() }
            .sortedBy { it.endDate }
    }

    fun observeLauncherConfig(): Flow<LauncherConfig> = db.collection("launcher_config")
        .document("main")
        .snapshots()
        .map { snap ->
            snap.toObject(LauncherConfig::class.java)?.copy(id = snap.id) ?: LauncherConfig(id = "main")
        }

    fun observeLeaderboard(): Flow<List<UserProfile>> = db.collection("user_profiles")
        .snapshots()
        .map { snap ->
            snap.documents.mapNotNull { d ->
                d.toObject(UserProfile::class.java)?.copy(uid = d.id)
            }.sortedByDescending {
                // Score weighs a launch as 2, a like as 3 and an injection as 1. For example, 5
                // launches, 3 injections and 2 likes score 10 + 3 + 6 = 19. The whole collection
                // is read and sorted before the top 10 are kept.
                it.totalLaunches * 2L + it.isolatedInjectionsCount + (it.liked.size * 3L)
            }.take(10)
        }

    fun observeLobbyMessages(): Flow<List<GlobalLobbyMessage>> = db.collection("lobby_messages").snapshots().map { snap ->
        snap.documents.mapNotNull { it.toObject(GlobalLobbyMessage::class.java) }.sortedBy { it.timestamp }
    }

    fun observeMyClaims(userId: String): Flow<List<RedeemClaim>> {
        if (userId.isBlank()) return flowOf(emptyList())
        return db.collection("redeem_claims")
            .whereEqualTo("userId", userId)
            .snapshots()
            .map { snap ->
                snap.documents.mapNotNull { it.toObject(RedeemClaim::class.java) }.sortedByDescending { it.claimedAt }
            }
    }

    fun observeMyProfile(userId: String): Flow<UserProfile?> {
        if (userId.isBlank()) return flowOf(null)
        return db.collection("user_profiles").document(userId).snapshots().map { snap ->
            if (snap.exists()) snap.toObject(UserProfile::class.java)?.copy(
                uid = snap.id,
                totalLaunches = snap.getLong("totalLaunches") ?: 0L
            ) else null
        }
    }

    fun observePollVotes(): Flow<List<PollVote>> = db.collection("poll_votes").snapshots().map { snap ->
        snap.documents.mapNotNull { doc ->
            val voterId = doc.getString("voterId") ?: return@mapNotNull null
            // Votes lacking voterId or pollId are dropped. A missing optionIndex counts as option
            // 0.
            val pollId = doc.getString("pollId") ?: return@mapNotNull null
            PollVote(
                id = doc.id,
                pollId = pollId,
                voterId = voterId,
                optionIndex = doc.getLong("optionIndex")?.toInt() ?: 0
            )
        }
    }

    fun observePolls(): Flow<List<CommunityPoll>> = db.collection("community_polls").snapshots().map { snap ->
        snap.documents.mapNotNull { it.toObject(CommunityPoll::class.java) }.sortedByDescending { it.createdAt }
    }

    fun observePromoCodes(isAdmin: Boolean): Flow<List<PromoCode>> {
        if (!isAdmin) return flowOf(emptyList())
        return db.collection("promo_codes").snapshots().map { snap ->
            snap.documents.mapNotNull { it.toObject(PromoCode::class.java) }.sortedByDescending { it.createdAt }
        }
    }

    fun observeReports(userId: String, isAdmin: Boolean): Flow<List<PlayerReport>> {
        // A blank userId yields nothing, even for admins.
        if (userId.isBlank()) return flowOf(emptyList())
        // Admins see every report, players only their own
        val query: Query = if (isAdmin) {
            db.collection("player_reports")
        } else {
            db.collection("player_reports").whereEqualTo("userId", userId)
        }
        return query
            .snapshots()
            .map { snap ->
                snap.documents.mapNotNull { it.toObject(PlayerReport::class.java)?.copy(id = it.id) }
                    .sortedByDescending { it.timestamp }
                    .take(40)
            }
    }

    fun observeStaffAccounts(): Flow<List<Pair<String, StaffRole>>> = db.collection("staff_accounts").snapshots().map { snap ->
        snap.documents.mapNotNull { doc ->
            val name = doc.getString("username") ?: return@mapNotNull null
            val raw = doc.getString("role")
            // Unknown or absent roles show as PLAYER. Entries without a username are skipped.
            name to (StaffRole.values().firstOrNull { it.raw == raw } ?: StaffRole.PLAYER)
        }
    }

    fun observeStaffRoleForUsername(username: String?): Flow<StaffRole> {
        // Null names or names shorter than 2 characters after trimming never reach Firestore.
        val key = username?.trim()?.takeIf { it.length >= 2 }?.let { normalizeUsernameKey(it) }
            ?: return flowOf(StaffRole.PLAYER)
        return db.collection("staff_accounts").document(key).snapshots().map { snap ->
            val raw = snap.getString("role")
            // A missing document or an unknown role string resolves to PLAYER.
            StaffRole.values().firstOrNull { it.raw == raw } ?: StaffRole.PLAYER
        }
    }

    fun observeWarnings(): Flow<List<PlayerWarning>> = db.collection("player_warnings")
        .snapshots()
        .map { snap ->
            snap.documents.mapNotNull { it.toObject(PlayerWarning::class.java)?.copy(id = it.id) }
                .sortedByDescending { it.issuedAt }
                .take(40)
        }

    suspend fun assignStaffAccountRole(
        username: String,
        role: StaffRole,
        note: String?,
        adminName: String
    ): Result<Unit> = safeWrite("staff_accounts") {
        val uid = requireUid()
        val cleanUser = username.trim()
        val key = com.example.model.normalizeUsernameKey(cleanUser)
        // The length is checked on the trimmed name, and the key can still end up blank after
        // normalization.
        require(cleanUser.length in 2..32 && key.isNotBlank()) { "اسم المستخدم غير صالح." }
        require(role.isStaff) { "اختر رتبة إدارية صالحة." }
        // A blank admin name is recorded as "Owner", capped at 60 characters.
        val cleanAdmin = adminName.trim().ifBlank { "Owner" }.take(60)
        val data = mutableMapOf<String, Any?>(
            "username" to cleanUser,
            "usernameKey" to key,
            "role" to role.raw,
            "assignedBy" to uid,
            "assignedByName" to cleanAdmin,
            "updatedAt" to FieldValue.serverTimestamp()
        )
        val cleanNote = note?.trim().orEmpty()
        if (cleanNote.isNotBlank()) data["note"] = cleanNote.take(120)
        // The document id is the normalized key, so names that normalize alike share one entry.
        // The set() call replaces the whole document, so a note that is not given again is
        // dropped.
        db.collection("staff_accounts").document(key).set(data).await()
        // This runs only after the write completes, because await() throws on a failed write and
        // skips the audit.
        recordAudit(cleanAdmin, "ASSIGN_ROLE", cleanUser, "الرتبة: ${role.raw}")
    }

    fun todayUtcKey(offsetDays: Int = 0): String {
        // The calendar and the formatter both use UTC, so the key does not shift with the device
        // zone. For example, an offsetDays of -1 gives yesterday's UTC date.
        val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
        if (offsetDays != 0) cal.add(java.util.Calendar.DAY_OF_YEAR, offsetDays)
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }
        return fmt.format(cal.time)
    }

    fun sanitizeDocId(raw: String): String {
        // Letters are uppercased before filtering so lowercase ones survive. For example, " ab-c!1
        // " becomes "AB-C1". The result may be empty.
        return raw.trim().uppercase(Locale.US).replace(Regex("[^A-Z0-9_\\-]"), "")
    }

    fun isValidHttps(url: String?): Boolean {
        val u = url?.trim().orEmpty()
        return u.length in 10..500 && u.startsWith("https://")
    }
}

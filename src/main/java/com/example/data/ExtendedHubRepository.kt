/*
 * Wraps Firestore and Firebase Auth for a community hub. Observe methods turn collection or
 * document snapshot streams into typed flows, and suspend methods check input, write documents and
 * return a Result. Most writes run inside safeWrite, which passes any exception to
 * handleFirestoreError and returns it as a failure, but rethrows cancellation. Each write wrapped
 * in safeWrite first calls requireUid, so a signed-out caller fails before anything is stored, and
 * admin actions then call recordAudit once the main write has completed. Profile writes replace
 * the whole user_profiles document, so the profile methods read the current document first and
 * copy its other fields forward.
 */
package com.example.data

import com.example.model.AuditLog
import com.example.model.Clan
import com.example.model.CommunityEvent
import com.example.model.CommunityPoll
import com.example.model.D17Order
import com.example.model.LauncherConfig
import com.example.model.LobbyMessage
import com.example.model.OrderStatus
import com.example.model.PlayerReport
import com.example.model.PlayerWarning
import com.example.model.PollVote
import com.example.model.PromoCode
import com.example.model.RedeemClaim
import com.example.model.ReportCategory
import com.example.model.ReportStatus
import com.example.model.StaffAccountRecord
import com.example.model.StaffRole
import com.example.model.UserProfile
import com.example.model.WarningSeverity
import com.example.model.normalizeUsernameKey
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

// Holds the Firestore and auth handles, the observers and the writes for the hub collections,
// plus helpers for dates, document ids, URL checks and staff role assignment.
class ExtendedHubRepository(
    val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
) {
    /**
     * Only addXpToProfile uses this constant; the other profile reads and writes spell out
     * "user_profiles" directly, so renaming the collection means changing both.
     */
    companion object { private const val PROFILES = "user_profiles" }

    /**
     * Throws when nobody is signed in or the uid is blank. Inside safeWrite the exception becomes
     * a failure Result before any Firestore call is made.
     */
    fun requireUid(): String = auth.currentUser?.uid?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("يرجى تسجيل الدخول بحساب Google أولاً.")

    fun observeAuditLogs(isAdmin: Boolean): Flow<List<AuditLog>> {
        // For a non-admin this returns a flow that emits one empty list, and no Firestore listener
        // is opened.
        if (!isAdmin) return flowOf(emptyList())
        return AuditLogsMapFlow(db.collection("audit_logs").snapshots())
    }

    fun observeClans(): Flow<List<Clan>> = ClansMapFlow(db.collection("clans").snapshots())

    // Events that have already ended are left out.
    fun observeEvents(): Flow<List<CommunityEvent>> = EventsMapFlow(db.collection("community_events").snapshots())
        .map { events -> events.filter { it.endsAtMillis > System.currentTimeMillis() } }

    /**
     * Follows the single document launcher_config/main, the same document that saveLauncherConfig
     * overwrites, so saved settings come back through this flow.
     */
    fun observeLauncherConfig(): Flow<LauncherConfig> = LauncherConfigMapFlow(
        db.collection("launcher_config")
            .document("main")
            .snapshots()
    )

    /**
     * Streams the whole user_profiles collection, so each profile write below (check-ins, promo
     * XP, saveProfile) causes a fresh emission.
     */
    fun observeLeaderboard(): Flow<List<UserProfile>> = LeaderboardMapFlow(db.collection("user_profiles").snapshots())

    fun observeLobbyMessages(): Flow<List<LobbyMessage>> = LobbyMessagesMappedFlow(db.collection("lobby_messages").snapshots())

    fun observeMyClaims(userId: String): Flow<List<RedeemClaim>> {
        // A blank user id yields one empty list and runs no query.
        if (userId.isBlank()) return flowOf(emptyList())
        // The server-side filter keeps only claims whose userId field matches. These documents are
        // written by the transaction in redeemPromoCode.
        return MyClaimsMappedFlow(
            db.collection("redeem_claims")
                .whereEqualTo("userId", userId)
                .snapshots()
        )
    }

    fun observeMyProfile(userId: String): Flow<UserProfile?> {
        // A blank id emits a single null. Otherwise the flow follows the document keyed by uid,
        // which is the id saveProfile, performDailyCheckIn and addXpToProfile write to.
        if (userId.isBlank()) return flowOf(null)
        return MyProfileMappedFlow(db.collection("user_profiles").document(userId).snapshots())
    }

    // The ObserveXxxFlow and ...MappedFlow classes below are typed Any?; each emits the list named
    // in the return type.
    @Suppress("UNCHECKED_CAST")
    fun observePollVotes(): Flow<List<PollVote>> =
        ObservePollVotesFlow(db.collection("poll_votes").snapshots()) as Flow<List<PollVote>>

    @Suppress("UNCHECKED_CAST")
    fun observePolls(): Flow<List<CommunityPoll>> =
        ObservePollsFlow(db.collection("community_polls").snapshots()) as Flow<List<CommunityPoll>>

    @Suppress("UNCHECKED_CAST")
    fun observePromoCodes(isAdmin: Boolean): Flow<List<PromoCode>> {
        // Non-admins get one empty list without a listener, the same as for audit logs.
        if (!isAdmin) return flowOf(emptyList())
        return ObservePromoCodesFlow(db.collection("promo_codes").snapshots()) as Flow<List<PromoCode>>
    }

    @Suppress("UNCHECKED_CAST")
    fun observeReports(userId: String, isAdmin: Boolean): Flow<List<PlayerReport>> {
        // A blank user id yields an empty list even for admins, because this check runs before
        // isAdmin is looked at.
        if (userId.isBlank()) return flowOf(emptyList())
        // Admins see every report, players only their own
        val query: Query = if (isAdmin) {
            db.collection("player_reports")
        } else {
            db.collection("player_reports").whereEqualTo("userId", userId)
        }
        // take(40) keeps the first 40 items of each emitted list, in whatever order the mapped
        // flow yields them. No ordering or limit is applied in the query.
        return (ReportsMappedFlow(query.snapshots()) as Flow<List<PlayerReport>>)
            .map { it.take(40) }
    }

    @Suppress("UNCHECKED_CAST")
    fun observeStaffAccounts(): Flow<List<StaffAccountRecord>> =
        StaffAccountsMappedFlow(db.collection("staff_accounts").snapshots()) as Flow<List<StaffAccountRecord>>

    /** Pending D17 orders, newest first, for the staff who manage orders. */
    fun observePendingCodmOrders(): Flow<List<D17Order>> = ObserveOrdersFlow(
        db.collection("d17_orders")
            .whereEqualTo("status", OrderStatus.PENDING.raw)
            .snapshots()
    )

    @Suppress("UNCHECKED_CAST")
    fun observeStaffRoleForUsername(username: String?): Flow<StaffRole> {
        // The key is null when the username is null or shorter than 2 characters after trimming;
        // for example " a " becomes "a" and returns PLAYER with no listener. Otherwise the key is
        // the same normalized document id that assignStaffAccountRole writes.
        val key = username?.trim()?.takeIf { it.length >= 2 }?.let { normalizeUsernameKey(it) }
            ?: return flowOf(StaffRole.PLAYER)
        // A missing document resolves to PLAYER.
        return ExtendedHubRepositoryStaffRoleMapFlow(db.collection("staff_accounts").document(key).snapshots()) as Flow<StaffRole>
    }

    /**
     * Like observeReports, this caps each emitted list at its first 40 entries on the client side.
     */
    fun observeWarnings(): Flow<List<PlayerWarning>> = ExtendedHubRepositoryWarningsMapFlow(db.collection("player_warnings").snapshots())
        .map { it.take(40) }

    suspend fun assignStaffAccountRole(
        username: String,
        role: StaffRole,
        note: String?,
        adminName: String
    ): Result<Unit> = safeWrite("staff_accounts") {
        // The uid is stored as assignedBy, so it has to be read before the document is built.
        val uid = requireUid()
        val cleanUser = username.trim()
        // The normalized key becomes the document id, so assigning a role twice to the same
        // username overwrites one document instead of adding a second.
        val key = normalizeUsernameKey(cleanUser)
        // The length check applies to the trimmed name, and the key is checked separately because
        // normalization could leave it blank even when the name is long enough.
        require(cleanUser.length in 2..32 && key.isNotBlank()) { "اسم المستخدم غير صالح." }
        // Only roles whose isStaff is true can be stored; removing a role goes through
        // removeStaffAccountRole instead.
        require(role.isStaff) { "اختر رتبة إدارية صالحة." }
        // A blank admin name falls back to "Owner", which differs from the "Admin" fallback that
        // the other writes use; it is then cut to 60 characters.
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
        // A note is included only when it is non-blank. Because set without merge replaces the
        // whole document, an earlier note is dropped when this call passes none.
        if (cleanNote.isNotBlank()) data["note"] = cleanNote.take(120)
        db.collection("staff_accounts").document(key).set(data).await()
        // The audit entry is written only after the staff document write has awaited successfully;
        // an audit failure does not change this method's Result.
        recordAudit(cleanAdmin, "ASSIGN_ROLE", cleanUser, "الرتبة: ${role.raw}")
    }

    fun todayUtcKey(offsetDays: Int = 0): String {
        // The calendar is pinned to UTC so that the day key does not depend on the device time
        // zone.
        val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
        // Calendar.add rolls over month and year boundaries, so an offset of -1 on the first day
        // of a month gives the last day of the previous month.
        if (offsetDays != 0) cal.add(java.util.Calendar.DAY_OF_YEAR, offsetDays)
        // A new formatter is built on each call, because SimpleDateFormat is not thread-safe. Its
        // zone is also set to UTC so it formats the same day the calendar holds.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }
        return fmt.format(cal.time)
    }

    fun sanitizeDocId(raw: String): String {
        // Upper-cases first and then drops everything except A-Z, digits, underscore and hyphen.
        // For example " summer-24! " becomes "SUMMER-24", and non-Latin letters are removed
        // entirely.
        return raw.trim().uppercase(Locale.US).replace(Regex("[^A-Z0-9_\\-]"), "")
    }

    fun isValidHttps(url: String?): Boolean {
        val u = url?.trim().orEmpty()
        return u.length in 10..500 && u.startsWith("https://")
    }

    suspend fun removeStaffAccountRole(record: StaffAccountRecord, adminName: String): Result<Unit> = safeWrite("staff_accounts/${record.id}") {
        requireUid()
        // Uses the record id when it is present and otherwise rebuilds the normalized username
        // key, the same id assignStaffAccountRole wrote.
        db.collection("staff_accounts").document(record.id.ifBlank { normalizeUsernameKey(record.username) }).delete().await()
        recordAudit(adminName, "REMOVE_ROLE", record.username, "إزالة رتبة ${record.role}")
    }

    // Audit failures are swallowed so they never break the calling write.
    suspend fun recordAudit(adminName: String, action: String, target: String, details: String) {
        // Any exception from the audit write is caught and discarded, so callers such as safeWrite
        // blocks always continue after this call.
        runCatching {
            // Without a signed-in user, nothing is written and the method returns quietly.
            val uid = auth.currentUser?.uid ?: return@runCatching
            // document() with no argument creates a new random id, so every call adds a separate
            // entry.
            db.collection("audit_logs").document().set(
                mapOf(
                    "adminUid" to uid,
                    "adminName" to adminName.trim().ifBlank { "Admin" }.take(60),
                    "action" to action.trim().take(60).padEnd(2, '_'),
                    "target" to target.trim().take(80),
                    "details" to details.trim().take(240),
                    "createdAt" to FieldValue.serverTimestamp()
                )
            ).await()
        }
    }

    suspend fun saveLauncherConfig(config: LauncherConfig, adminName: String): Result<Unit> = safeWrite("launcher_config/main") {
        val uid = requireUid()
        val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)
        // set replaces the whole config document, so every flag is written on each save, and texts
        // are trimmed and capped at 300 and 220 characters.
        db.collection("launcher_config").document("main").set(
            mapOf(
                "maintenanceMode" to config.maintenanceMode,
                "maintenanceMessage" to config.maintenanceMessage.trim().take(300),
                "tickerEnabled" to config.tickerEnabled,
                "tickerText" to config.tickerText.trim().take(220),
                "shopEnabled" to config.shopEnabled,
                "eventsEnabled" to config.eventsEnabled,
                "pollsEnabled" to config.pollsEnabled,
                "chatEnabled" to config.chatEnabled,
                "clansEnabled" to config.clansEnabled,
                "checkInEnabled" to config.checkInEnabled,
                "redeemEnabled" to config.redeemEnabled,
                "reportsEnabled" to config.reportsEnabled,
                "autoNotifyOrders" to config.autoNotifyOrders,
                "updatedBy" to uid,
                "updatedByName" to cleanAdmin,
                "updatedAt" to FieldValue.serverTimestamp()
            )
        ).await()
        // The audit details record only the maintenance and ticker flags, not the other switches.
        recordAudit(cleanAdmin, "UPDATE_CONFIG", "launcher_config", "صيانة=${config.maintenanceMode} • شريط=${config.tickerEnabled}")
    }

    suspend fun saveEvent(
        eventId: String?,
        title: String,
        description: String,
        reward: String,
        startsAtMillis: Long,
        endsAtMillis: Long,
        active: Boolean,
        adminName: String
    ) = safeWrite("community_events") {
        // The uid is needed for createdBy, which is written only when a new event is created.
        val uid = requireUid()
        val cleanTitle = title.trim()
        val cleanDescription = description.trim()
        val cleanReward = reward.trim().take(120)
        require(cleanTitle.length in 2..100) { "عنوان الفعالية يجب أن يكون بين 2 و 100 حرف." }
        require(cleanDescription.length in 2..400) { "وصف الفعالية يجب أن يكون بين 2 و 400 حرف." }
        // Rejects a non-positive start and an end before the start. An end equal to the start
        // passes, but observeEvents hides such an event as soon as that time has passed.
        require(startsAtMillis > 0L && endsAtMillis >= startsAtMillis) { "وقت النهاية يجب أن يكون بعد وقت البداية." }
        val safeAdminName = adminName.trim().ifBlank { "Admin" }.take(60)
        val payload = mapOf(
            "title" to cleanTitle,
            "description" to cleanDescription,
            "reward" to cleanReward,
            "startsAtMillis" to startsAtMillis,
            "endsAtMillis" to endsAtMillis,
            "active" to active,
            "createdBy" to uid,
            "createdByName" to safeAdminName,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // A missing or blank id creates a new event; otherwise the existing one is updated.
        if (eventId.isNullOrBlank()) {
            // New events get a generated id, and both creator fields and timestamps are set.
            db.collection("community_events").document().set(payload).await()
            recordAudit(safeAdminName, "CREATE_EVENT", cleanTitle, cleanReward)
        } else {
            // update fails when the document does not exist, and safeWrite then returns that
            // failure. Only the listed fields change, so createdBy and createdAt stay as first
            // written.
            db.collection("community_events").document(eventId).update(
                mapOf(
                    "title" to cleanTitle,
                    "description" to cleanDescription,
                    "reward" to cleanReward,
                    "startsAtMillis" to startsAtMillis,
                    "endsAtMillis" to endsAtMillis,
                    "active" to active,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            recordAudit(safeAdminName, "EDIT_EVENT", cleanTitle, "active=$active")
        }
    }

    /**
     * This method does not check eventId; the title is used only as the audit target.
     */
    suspend fun deleteEvent(eventId: String, title: String, adminName: String) = safeWrite("community_events/$eventId") {
        requireUid()
        db.collection("community_events").document(eventId).delete().await()
        recordAudit(adminName, "DELETE_EVENT", title, "تم حذف الفعالية")
    }

    suspend fun createPromoCode(
        rawCode: String,
        rewardLabel: String,
        xpBonus: Int,
        maxUses: Int,
        adminName: String
    ): Result<Unit> = safeWrite("promo_codes") {
        val uid = requireUid()
        // The sanitized code doubles as the document id, which is why redeemPromoCode runs the
        // same sanitizeDocId on user input to find it.
        val code = sanitizeDocId(rawCode)
        val cleanReward = rewardLabel.trim()

        // Bounds checks on the input before anything is written
        if (code.length !in 3..32) {
            throw IllegalArgumentException("الكود يجب أن يكون 3 إلى 32 حرفاً إنجليزياً أو رقماً.")
        }
        if (cleanReward.length !in 2..120) throw IllegalArgumentException("وصف الجائزة مطلوب.")
        // 0 is allowed and means no XP. redeemPromoCode only calls addXpToProfile when the bonus
        // is above 0.
        if (xpBonus !in 0..2500) throw IllegalArgumentException("نقاط XP بين 0 و 2500.")
        if (maxUses !in 1..100_000) throw IllegalArgumentException("عدد الاستخدامات غير صالح.")

        val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)
        db.collection("promo_codes")
            .document(code)
            .set(
                mapOf(
                    "code" to code,
                    "rewardLabel" to cleanReward,
                    "xpBonus" to xpBonus,
                    "maxUses" to maxUses,
                    "usedCount" to 0,
                    "active" to true,
                    "createdBy" to uid,
                    "createdByName" to cleanAdmin,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            .await()
        recordAudit(cleanAdmin, "CREATE_PROMO", code, "$cleanReward (max=$maxUses)")
    }

    suspend fun togglePromoCode(codeId: String, active: Boolean, adminName: String): Result<Unit> =
        safeWrite("promo_codes/$codeId") {
            requireUid()
            // update fails on a missing code document, and that failure comes back as a failure
            // Result.
            db.collection("promo_codes").document(codeId)
                .update(mapOf("active" to active, "updatedAt" to FieldValue.serverTimestamp()))
                .await()
            recordAudit(adminName, "TOGGLE_PROMO", codeId, "active=$active")
        }

    suspend fun deletePromoCode(codeId: String, adminName: String): Result<Unit> =
        safeWrite("promo_codes/$codeId") {
            requireUid()
            db.collection("promo_codes").document(codeId).delete().await()
            recordAudit(adminName, "DELETE_PROMO", codeId, "تم حذف الكود")
        }

    // --- REDEEM PROMO CODE ---
    suspend fun redeemPromoCode(
        rawCode: String,
        survivorName: String
    ): Result<PromoCode> {
        // This method builds its own try/catch instead of using safeWrite because it returns the
        // redeemed PromoCode, not Unit; it rethrows cancellation in the same way.
        return try {
            val uid = requireUid()
            val cleanedCode = sanitizeDocId(rawCode)

            // An empty or too-short code after sanitizing fails here, before any Firestore read.
            if (cleanedCode.length !in 3..32) {
                throw IllegalArgumentException("أدخل كود هدية صالحاً.")
            }

            val codeRef = db.collection("promo_codes").document(cleanedCode)

            // Prevent double-claim using deterministic claims ledger collection
            val claimDocId = "${cleanedCode}_$uid"
            val claimRef = db.collection("redeem_claims").document(claimDocId)

            val cleanName = survivorName.trim().ifBlank { "Survivor" }.take(40)

            // Both reads happen before any write, as Firestore transactions require. If another
            // client changes either document before commit, the transaction is retried and the
            // checks run again on fresh data.
            val codeData = db.runTransaction { tx ->
                val codeSnap = tx.get(codeRef)

                // A missing code document gives null here, which is turned into an error that
                // aborts the transaction.
                val data = codeSnap.toObject(PromoCode::class.java)
                    ?: throw IllegalStateException("الكود غير موجود.")

                if (!data.active) {
                    throw IllegalArgumentException("هذا الكود متوقف حالياً.")
                }

                // With maxUses 5 and usedCount 5, the code is exhausted. The count is written back
                // as usedCount + 1 inside the same transaction.
                if (data.usedCount >= data.maxUses) {
                    throw IllegalArgumentException("تم استنفاذ عدد استخدامات هذا الكود.")
                }

                val exp = data.expiresAtMillis
                // A null expiresAtMillis means the code never expires.
                if (exp != null && exp < System.currentTimeMillis()) {
                    throw IllegalStateException("انتهت صلاحية هذا الكود.")
                }

                val claimSnap = tx.get(claimRef)
                if (claimSnap.exists()) {
                    throw IllegalStateException("لقد استخدمت هذا الكود من قبل.")
                }

                // 1. Update the code record (incrementing usage count)
                tx.update(
                    codeRef,
                    mapOf(
                        "usedCount" to (data.usedCount + 1),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )

                // 2. Create claims ledger record
                tx.set(
                    claimRef,
                    mapOf(
                        "codeId" to cleanedCode,
                        "code" to data.code,
                        "userId" to uid,
                        "survivorName" to cleanName,
                        "rewardLabel" to data.rewardLabel,
                        "xpBonus" to data.xpBonus,
                        "claimedAt" to FieldValue.serverTimestamp()
                    )
                )

                // The PromoCode read inside the transaction is returned, so the XP bonus and
                // labels that follow match what was checked.
                data
            }.await()

            // 3. Increment Survivor XP if the code grants any
            if (codeData.xpBonus > 0) {
                // XP is added after the transaction has committed and outside it. addXpToProfile
                // also caps the bonus at 2500 per call.
                addXpToProfile(uid, cleanName, codeData.xpBonus)
            }

            Result.success(codeData)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Poll operations: creating a poll, opening or closing it, and deleting it. Each one
    // writes to Firestore and records an audit entry.
    suspend fun createPoll(question: String, options: List<String>, adminName: String): Result<Unit> =
        safeWrite("community_polls") {
            val uid = requireUid()
            val q = question.trim()
            // Options are trimmed, blanks are removed, and only the first four are kept, so ["A","
            // ","B","C","D","E"] becomes ["A","B","C","D"]. Passing more than four options
            // therefore never fails the check below.
            val opts = options.map { it.trim() }.filter { it.isNotBlank() }.take(4)
            require(q.length in 3..180) { "السؤال يجب أن يكون بين 3 و 180 حرفاً." }
            require(opts.size in 2..4) { "أضف من 2 إلى 4 خيارات." }
            val name = adminName.trim().ifBlank { "Admin" }.take(60)
            db.collection("community_polls").document().set(mapOf(
                "question" to q,
                "options" to opts,
                "open" to true,
                "createdBy" to uid,
                "createdByName" to name,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )).await()
            // The question is cut to 40 characters for the audit target, while the poll stores it
            // in full.
            recordAudit(name, "CREATE_POLL", q.take(40), "${opts.size} خيارات")
        }

    suspend fun togglePollOpen(pollId: String, open: Boolean, adminName: String): Result<Unit> =
        safeWrite("community_polls/$pollId") {
            requireUid()
            // update fails when the poll document is missing.
            db.collection("community_polls").document(pollId).update(mapOf(
                "open" to open,
                "updatedAt" to FieldValue.serverTimestamp()
            )).await()
            recordAudit(adminName, "TOGGLE_POLL", pollId, "open=$open")
        }

    suspend fun deletePoll(pollId: String, adminName: String): Result<Unit> =
        safeWrite("community_polls/$pollId") {
            requireUid()
            db.collection("community_polls").document(pollId).delete().await()
            recordAudit(adminName, "DELETE_POLL", pollId, "تم حذف التصويت")
        }

    // Voting on polls, submitting player reports and updating a report's status. They write
    // through safeWrite, and report status changes are recorded with recordAudit.
    // ---------------- POLLS ----------------
    suspend fun voteOnPoll(pollId: String, optionIndex: Int) = safeWrite("poll_votes/$pollId") {
        val uid = requireUid()
        // The vote id is pollId_uid, so voting again replaces the user's earlier vote instead of
        // adding one. optionIndex is not checked against the poll's options here.
        val ref = db.collection("poll_votes").document("${pollId}_$uid")
        ref.set(
            mapOf(
                "pollId" to pollId,
                "userId" to uid,
                "optionIndex" to optionIndex,
                "votedAt" to FieldValue.serverTimestamp()
            )
        ).await()
    }

    // ---------------- PLAYER REPORTS ----------------
    suspend fun submitReport(
        reporterName: String,
        category: ReportCategory,
        targetName: String?,
        description: String
    ) = safeWrite("player_reports") {
        val uid = requireUid()
        val desc = description.trim()
        // The length limit is 5 to 600 characters after trimming; longer text fails the same
        // require.
        require(desc.length in 5..600) { "تفاصيل البلاغ يجب أن تكون 5 أحرف على الأقل." }
        // New reports always start as OPEN with the reporter's uid, which is the field
        // observeReports filters on for non-admins.
        val data = mutableMapOf<String, Any>(
            "userId" to uid,
            "reporterName" to (reporterName.trim().ifBlank { "Survivor" }).take(40),
            "category" to category.raw,
            "description" to desc,
            "status" to ReportStatus.OPEN.raw,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // The target field is written only when a non-blank name is given, and it is capped at 40
        // characters.
        targetName?.trim()?.takeIf { it.isNotBlank() }?.let { data["targetName"] = it.take(40) }
        db.collection("player_reports").document().set(data).await()
    }

    suspend fun updateReportStatus(
        reportId: String,
        status: ReportStatus,
        adminNote: String?,
        adminName: String
    ) = safeWrite("player_reports/$reportId") {
        requireUid()
        val updates = mutableMapOf<String, Any>(
            "status" to status.raw,
            "updatedAt" to FieldValue.serverTimestamp()
        )
        val note = adminNote?.trim().orEmpty()
        // A blank note leaves any earlier adminNote unchanged, because update touches only the
        // fields in the map.
        if (note.isNotBlank()) updates["adminNote"] = note.take(240)
        db.collection("player_reports").document(reportId).update(updates).await()
        // The details are the status label, a colon and the note, so with no note they end in ":
        // ". The report id is cut to 12 characters.
        recordAudit(
            adminName, "REPORT_STATUS", reportId.take(12),
            status.labelAr + ": " + note
        )
    }

    // ── Delete report ──────────────────────────────────────────────────────────

    suspend fun deleteReport(reportId: String, adminName: String): Result<Unit> =
        safeWrite("player_reports/$reportId") {
            requireUid()
            db.collection("player_reports").document(reportId).delete().await()
            recordAudit(adminName, "DELETE_REPORT", reportId.take(12), "تم حذف البلاغ")
        }

    // ── Warnings ──────────────────────────────────────────────────────────────

    suspend fun issueWarning(
        targetName: String,
        reason: String,
        severity: WarningSeverity,
        adminName: String,
    ): Result<Unit> = safeWrite("player_warnings") {
        val uid = requireUid()
        val cleanTarget = targetName.trim()
        val cleanReason = reason.trim()
        // The limits apply after trimming, for example "  Al  " becomes "Al" and passes.
        require(cleanTarget.length in 2..40) { "اسم اللاعب يجب أن يكون 2 إلى 40 حرفاً." }
        require(cleanReason.length in 2..200) { "سبب التحذير مطلوب." }
        val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)

        db.collection("player_warnings").document().set(
            mapOf(
                "targetName" to cleanTarget,
                "targetKey" to cleanTarget.lowercase(),
                "reason" to cleanReason,
                "severity" to severity.raw,
                "issuedBy" to uid,
                "issuedByName" to cleanAdmin,
                "createdAt" to FieldValue.serverTimestamp(),
            )
        ).await()
        recordAudit(cleanAdmin, "ISSUE_WARNING", cleanTarget, "${severity.labelAr}: $cleanReason")
    }

    suspend fun deleteWarning(warningId: String, adminName: String): Result<Unit> =
        safeWrite("player_warnings/$warningId") {
            requireUid()
            db.collection("player_warnings").document(warningId).delete().await()
            recordAudit(adminName, "DELETE_WARNING", warningId.take(12), "تم حذف التحذير")
        }

    // ---- PROFILE & DAILY CHECK-IN ----
    suspend fun saveProfile(callsign: String, clanTag: String): Result<Unit> = safeWrite("user_profiles") {
        val uid = requireUid()
        // The callsign is trimmed and cut to 30 characters before the blank check, so input made
        // only of spaces is rejected.
        val cleanCallsign = callsign.trim().take(30)
        // The tag is upper-cased and cut to 8 characters, and an empty tag is allowed.
        val cleanTag = clanTag.trim().uppercase(java.util.Locale.US).take(8)
        if (cleanCallsign.isBlank()) throw IllegalArgumentException("أدخل اسم الناجي.")
        val docRef = db.collection("user_profiles").document(uid)
        // The current profile is read first because set below replaces the document; XP, streak
        // and check-in fields are copied forward, or set to 0 or empty for a new profile.
        val snap = docRef.get().await()
        val existing = snap.toObject(UserProfile::class.java)
        docRef.set(
            mapOf(
                "uid" to uid,
                "callsign" to cleanCallsign,
                "clanTag" to cleanTag,
                "xp" to (existing?.xp ?: 0),
                "streak" to (existing?.streak ?: 0),
                "totalCheckIns" to (existing?.totalCheckIns ?: 0),
                "lastCheckInDay" to (existing?.lastCheckInDay ?: ""),
                "updatedAt" to FieldValue.serverTimestamp()
            )
        ).await()
    }

    /** Earns streak bonus XP once per UTC day; returns the new streak and the XP gained. */
    suspend fun performDailyCheckIn(defaultCallsign: String): Result<Pair<Int, Int>> {
        return try {
            val uid = requireUid()
            // Both day keys are UTC, so the check-in day turns over at UTC midnight, whatever the
            // device's time zone.
            val today = todayUtcKey(0)
            val yesterday = todayUtcKey(-1)
            val docRef = db.collection("user_profiles").document(uid)
            val snap = docRef.get().await()
            val existing = snap.toObject(UserProfile::class.java)

            // A second check-in on the same UTC day fails and writes nothing.
            if (existing?.lastCheckInDay == today) {
                throw IllegalStateException("لقد سجلت حضورك اليوم بالفعل! عد غداً لمواصلة السلسلة.")
            }

            // The streak grows only when the last check-in was exactly yesterday; any gap, or no
            // profile yet, starts again at 1.
            val newStreak = if (existing?.lastCheckInDay == yesterday) {
                (existing.streak) + 1
            } else {
                1
            }
            // Streak 1 gives 50 XP, streak 3 gives 2*25+50=100, and streak 7 or higher gives
            // 6*25+50=200 every day.
            val xpGain = (newStreak - 1).coerceAtMost(6) * 25 + 50 // base 50 + up to 150 streak bonus
            val newXp = (existing?.xp ?: 0) + xpGain
            val newTotal = (existing?.totalCheckIns ?: 0) + 1

            // A stored non-blank callsign is kept, otherwise the default is trimmed, falls back to
            // "Survivor" and is cut to 30 characters.
            val callsign = existing?.callsign?.takeIf { it.isNotBlank() } ?: defaultCallsign.trim().ifBlank { "Survivor" }.take(30)
            val clanTag = existing?.clanTag ?: ""

            // The whole profile is rewritten with the new counters and today's key as
            // lastCheckInDay, which blocks a second check-in until the next UTC day.
            docRef.set(
                mapOf(
                    "uid" to uid,
                    "callsign" to callsign,
                    "clanTag" to clanTag,
                    "xp" to newXp,
                    "streak" to newStreak,
                    "totalCheckIns" to newTotal,
                    "lastCheckInDay" to today,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(newStreak to xpGain)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Rewrites the profile with the added XP (capped per call), keeping the other stored fields.
    suspend fun addXpToProfile(uid: String, defaultCallsign: String, deltaXp: Int) {
        // This method is not wrapped in safeWrite, so Firestore errors reach the caller;
        // redeemPromoCode's outer catch turns them into a failure Result.
        val ref = db.collection(PROFILES).document(uid)
        val current = ref.get().await().toObject(UserProfile::class.java)
        val safeCallsign = current?.callsign?.takeIf { it.isNotBlank() }
            ?: defaultCallsign.trim().ifBlank { "Survivor" }.take(30)
        val clan = current?.clanTag.orEmpty()
        // The delta is clamped to 0..2500, so a negative value adds nothing and 4000 adds 2500.
        val xp = ((current?.xp ?: 0) + deltaXp.coerceIn(0, 2500))
        val streak = current?.streak ?: 0
        val checkIns = current?.totalCheckIns ?: 0
        val lastDay = current?.lastCheckInDay.orEmpty()
        // set rewrites every profile field, so the streak and check-in values read above must be
        // copied here or they would be lost.
        ref.set(mapOf(
            "uid" to uid,
            "callsign" to safeCallsign,
            "clanTag" to clan,
            "xp" to xp,
            "streak" to streak,
            "totalCheckIns" to checkIns,
            "lastCheckInDay" to lastDay,
            "updatedAt" to FieldValue.serverTimestamp()
        )).await()
    }

    suspend fun createClan(
        name: String,
        tag: String,
        description: String,
        leaderName: String,
        memberCount: Int,
        recruiting: Boolean,
        discordUrl: String?
    ) = safeWrite("clans") {
        val uid = requireUid()
        val cleanName = name.trim()
        val cleanTag = tag.trim().uppercase(Locale.US)
        val cleanDescription = description.trim().take(240)
        require(cleanName.length in 2..36) { "اسم الكلان بين 2 و 36 حرفاً." }
        // The tag is upper-cased before its 2 to 6 character check; unlike sanitizeDocId, other
        // characters are kept.
        require(cleanTag.length in 2..6) { "شعار الكلان (Tag) بين 2 و 6 أحرف." }
        val cleanDiscordUrl = discordUrl?.trim().orEmpty()
        // An empty link is accepted; a non-empty one must pass isValidHttps.
        require(cleanDiscordUrl.isBlank() || isValidHttps(cleanDiscordUrl)) { "رابط ديسكورد يجب أن يبدأ بـ https://" }
        val payload = mutableMapOf<String, Any>(
            "name" to cleanName,
            "tag" to cleanTag,
            "description" to cleanDescription,
            "leaderUid" to uid,
            "leaderName" to leaderName.trim().ifBlank { "Leader" }.take(36),
            "memberCount" to memberCount.coerceIn(1, 500),
            "recruiting" to recruiting,
            "verified" to false,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // The Discord link is stored only when one was given.
        if (cleanDiscordUrl.isNotBlank()) {
            payload["discordUrl"] = cleanDiscordUrl
        }
        db.collection("clans").document().set(payload).await()
    }

    suspend fun toggleClanVerified(clanId: String, verified: Boolean, adminName: String) = safeWrite("clans/$clanId") {
        requireUid()
        // update fails when the clan document is missing, and only verified and updatedAt change.
        db.collection("clans").document(clanId).update(mapOf("verified" to verified, "updatedAt" to FieldValue.serverTimestamp())).await()
        recordAudit(adminName, "VERIFY_CLAN", clanId.take(12), "verified=$verified")
    }

    suspend fun deleteClan(clanId: String, name: String, isAdmin: Boolean, adminName: String): Result<Unit> {
        return safeWrite("clans/$clanId") {
            requireUid()
            db.collection("clans").document(clanId).delete().await()
            // Only deletions flagged as admin are audited; a non-admin deletion leaves no audit
            // entry.
            if (isAdmin) recordAudit(adminName, "DELETE_CLAN", name, "تم حذف الكلان")
        }
    }

    suspend fun sendLobbyMessage(
        senderName: String,
        clanTag: String?,
        text: String,
        isAdminBadge: Boolean
    ): Result<Unit> {
        return safeWrite("lobby_messages") {
            val uid = requireUid()
            val trimmed = text.trim()
            // Messages must hold between 1 and 240 characters after trimming.
            require(trimmed.isNotEmpty() && trimmed.length < 241) { "الرسالة فارغة أو طويلة جداً." }
            // The uid is stored as senderUid, and the sender name falls back to "Survivor" and is
            // capped at 32 characters.
            val message = mutableMapOf<String, Any>(
                "senderUid" to uid,
                "senderName" to senderName.trim().ifBlank { "Survivor" }.take(32),
                "text" to trimmed,
                "isAdminBadge" to isAdminBadge,
                "createdAt" to FieldValue.serverTimestamp()
            )
            // A clan tag is stored only when non-blank, trimmed and cut to 8 characters.
            if (!clanTag.isNullOrBlank()) {
                message["clanTag"] = clanTag.trim().take(8)
            }
            db.collection("lobby_messages").document().set(message).await()
        }
    }

    suspend fun deleteLobbyMessage(msgId: String): Result<Unit> {
        return safeWrite("lobby_messages/$msgId") {
            requireUid()
            // Deletes by id with no check on who sent the message.
            db.collection("lobby_messages").document(msgId).delete().await()
        }
    }

    private suspend fun safeWrite(path: String, write: suspend () -> Unit): Result<Unit> {
        return try {
            // The write block runs in the caller's coroutine, and any exception it throws ends the
            // block at that point, so later steps such as recordAudit are skipped.
            write()
            Result.success(Unit)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation still propagates instead of
            // being reported as a failed write.
            throw exception
        } catch (exception: Exception) {
            // Every other exception, including validation errors from require, is passed to
            // handleFirestoreError with the WRITE type and the given path, then returned as the
            // failure.
            handleFirestoreError(exception, OperationType.WRITE, path)
            Result.failure(exception)
        }
    }
}

fun formatCountdownMillis(targetMillis: Long, nowMillis: Long): String {
    // A target in the past is clamped to zero, and leftover milliseconds are truncated, so 1999 ms
    // counts as 1 second.
    val deltaSec = ((targetMillis - nowMillis).coerceAtLeast(0L)) / 1000L
    val days = deltaSec / 86_400L
    val hours = (deltaSec % 86_400L) / 3_600L
    val minutes = (deltaSec % 3_600L) / 60L
    val seconds = deltaSec % 60L
    // For 90061 seconds (1 day, 1 hour, 1 minute, 1 second) the result is "1d 01:01:01". With no
    // whole day, for example 3661 seconds, the result is "01:01:01".
    return if (days > 0L) {
        String.format(Locale.US, "%dd %02d:%02d:%02d", days, hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }
}

fun formatShortDate(millis: Long): String {
    // No time zone is set on the formatter, so the result uses the device's default zone.
    val formatter = SimpleDateFormat("dd/MM HH:mm", Locale.US)
    return formatter.format(Date(millis))
}

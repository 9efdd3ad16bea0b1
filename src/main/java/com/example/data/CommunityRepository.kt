package com.example.data

import com.example.model.AboutUsConfig
import com.example.model.AdminUser
import com.example.model.BanTargetType
import com.example.model.BroadcastNotification
import com.example.model.CommandAction
import com.example.model.CommunityVideo
import com.example.model.ControlCommand
import com.example.model.D17Order
import com.example.model.DEFAULT_ROSTER_PROFILES
import com.example.model.GameUpdate
import com.example.model.LauncherRelease
import com.example.model.ModerationBan
import com.example.model.NotificationTopic
import com.example.model.OrderStatus
import com.example.model.PlayerPresence
import com.example.model.ReconnectScope
import com.example.model.RosterAccent
import com.example.model.RosterDivision
import com.example.model.RosterMemberProfile
import com.example.model.ShopCategory
import com.example.model.ShopItem
import com.example.model.UpdateCategory
import com.example.model.VideoPlatform
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.snapshots
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

// Firestore failures are reported through the shared error handler and returned as a failed Result.
/**
 * Community repository backed by Cloud Firestore, with Firestore errors reported per document path.
 * Writes community data to Firestore; roster members live in the "roster_members" collection.
 * Each operation returns a Result instead of throwing, and only cancellation escapes.
 */
class CommunityRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
) {

    // Pure-logic helpers on top of the Firestore streams: the high-level shape transformations
    // (pinned-first sorting, admin existence check).

    /** Newest-first game updates with pinned entries floating on top. */
    fun observeGameUpdates(source: Flow<QuerySnapshot>): Flow<List<GameUpdate>> =
        source.map { snapshot ->
            snapshot.toObjects(GameUpdate::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedWith(
                    compareByDescending<GameUpdate> { it.pinned }
                        .thenByDescending { it.createdAt ?: Timestamp(0, 0) }
                )
        }

    /**
     * Emits whether the given admin doc exists. Existence of the doc is the
     * admin signal.
     */
    fun observeIsAdmin(source: Flow<DocumentSnapshot>): Flow<Boolean> =
        source.map { it.exists() }

    // --- Helper: Fetch currently signed in user ID for write operations ---
    fun requireUserId(): String {
        // A blank uid is treated the same as being signed out.
        return auth.currentUser?.uid?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Google Sign-In required before accessing Firestore.")
    }

    // A verified sign-in with the owner address counts as admin without an "admins" entry
    fun isBootstrappedAdminEmail(email: String?, isEmailVerified: Boolean): Boolean {
        return isEmailVerified && email.equals("owner@mail.example", ignoreCase = true)
    }

    // --- Fetch & Listen game updates live ---
    fun observeGameUpdates(): Flow<List<GameUpdate>> = observeGameUpdates(db.collection("game_updates").snapshots())

    fun observeAboutConfig(): Flow<AboutUsConfig?> = AboutConfigMapFlow(
        db.collection("about_config")
            .document("main")
            .snapshots()
    )

    fun observeActiveBans(): Flow<List<ModerationBan>> = ActiveBansMapFlow(
        db.collection("moderation_bans")
            .whereEqualTo("active", true)
            .snapshots()
    )

    fun observeAdminsList(isBootstrappedAdmin: Boolean): Flow<List<AdminUser>> {
        // Callers without the flag get a fixed empty list and no listener is attached.
        if (!isBootstrappedAdmin) return flowOf(emptyList())
        return AdminsListMapFlow(db.collection("admins").snapshots())
    }

    fun observeBroadcastNotifications(): Flow<List<BroadcastNotification>> =
        BroadcastNotificationsFlow(db.collection("broadcast_notifications").snapshots())

    fun observeCommunityVideos(): Flow<List<CommunityVideo>> =
        CommunityVideosFlow(db.collection("community_videos").snapshots())

    /** Newest-first command stream; commands without a timestamp sort last. */
    fun observeControlCommands(): Flow<List<ControlCommand>> =
        flow { db.collection("control_commands").snapshots().collect(ControlCommandsCollector(this)) }

    fun observeIsAdmin(userId: String, email: String?, isEmailVerified: Boolean): Flow<Boolean> {
        // The verified owner address short-circuits before the blank-ID check, so it counts as
        // admin even without a user ID.
        if (isBootstrappedAdminEmail(email, isEmailVerified)) return flowOf(true)
        // A blank ID cannot name a document, so it is reported as not admin without a query.
        if (userId.isBlank()) return flowOf(false)
        return observeIsAdmin(
            db.collection("admins")
                .document(userId)
                .snapshots()
        )
    }

    fun observeLatestLauncherRelease(): Flow<LauncherRelease?> = LatestLauncherReleaseMappedFlow(
        db.collection("launcher_releases")
            .document("current")
            .snapshots()
    )

    fun observeModerationBans(): Flow<List<ModerationBan>> =
        ModerationBansMappedFlow(db.collection("moderation_bans").snapshots())

    // Counts pings seen within the last activeWindowMs milliseconds
    fun observeOnlinePingCount(activeWindowMs: Long): Flow<Int> =
        ObserveOnlinePingCountFlow(db.collection("online_pings").snapshots(), activeWindowMs)

    // Admins see every order, other users only their own
    fun observeOrders(userId: String, isBootstrappedAdmin: Boolean): Flow<List<D17Order>> {
        // A blank ID returns an empty list instead of querying for an empty userId.
        if (userId.isBlank()) return flowOf(emptyList())
        // Only this flag selects the unfiltered query; an "admins" entry alone still gets the
        // filtered one.
        val query: Query = if (isBootstrappedAdmin) {
            db.collection("d17_orders")
        } else {
            db.collection("d17_orders").whereEqualTo("userId", userId)
        }
        return ObserveOrdersFlow(query.snapshots())
    }

    fun observePlayerPresence(isBootstrappedAdmin: Boolean): Flow<List<PlayerPresence>> {
        if (!isBootstrappedAdmin) return flowOf(emptyList())
        return ObservePlayerPresenceFlow(db.collection("player_presence").snapshots())
    }

    fun observeRosterMembers(): Flow<List<RosterMemberProfile>> =
        RosterMembersMappedFlow(db.collection("roster_members").snapshots())

    fun observeShopItems(): Flow<List<ShopItem>> = ShopItemsMappedFlow(db.collection("shop_items").snapshots())

    suspend fun postGameUpdate(
        title: String,
        message: String,
        versionTag: String,
        category: UpdateCategory,
        pinned: Boolean,
        authorName: String
    ): Result<Unit> {
        // The reference is created before the try so its path is available to the error handler
        // even when sign-in or validation fails. document() with no argument only makes a new ID
        // locally, and nothing is written until set.
        val docRef = db.collection("game_updates").document()
        return try {
            val uid = requireUserId()
            val cleanTitle = title.trim()
            val cleanMessage = message.trim()
            val cleanVersion = versionTag.trim()
            // A blank author becomes "Admin" and a long one is cut to 60 characters rather than
            // rejected, e.g. "  Sam  " is stored as "Sam".
            val cleanAuthor = authorName.trim().ifBlank { "Admin" }.take(60)
            // Lengths are checked after trimming, so "  ab  " counts as 2 characters and fails.
            // The IllegalArgumentException from require is caught below and returned as a failure.
            require(cleanTitle.length in 3..120) { "Title must be 3 to 120 characters." }
            require(cleanMessage.length in 5..2000) { "Message must be 5 to 2000 characters." }
            require(cleanVersion.length in 1..32) { "Version tag must be 1 to 32 characters." }
            val payload = mapOf(
                "title" to cleanTitle,
                "message" to cleanMessage,
                "versionTag" to cleanVersion,
                "category" to category.raw,
                "pinned" to pinned,
                "authorId" to uid,
                "authorName" to cleanAuthor,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            docRef.set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops; the generic catch below
            // would otherwise turn it into an ordinary failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            Result.failure(e)
        }
    }

    suspend fun togglePinUpdate(updateId: String, pinned: Boolean): Result<Unit> {
        // The path is built before validation so a blank ID can still be reported to the error
        // handler.
        val path = "game_updates/$updateId"
        return try {
            requireUserId()
            // The sign-in check runs first, so a signed-out caller fails on that even with a blank
            // ID. update only changes an existing document and fails if it is missing.
            require(updateId.isNotBlank()) { "Update ID missing." }
            db.collection("game_updates")
                .document(updateId)
                .update(
                    mapOf(
                        "pinned" to pinned,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                .await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun updateGameUpdate(
        updateId: String,
        title: String,
        message: String,
        versionTag: String,
        category: UpdateCategory,
        pinned: Boolean
    ): Result<Unit> {
        // Built before validation so even a blank ID or a missing user is reported with a path.
        val path = "game_updates/$updateId"
        return try {
            requireUserId()
            if (updateId.isBlank()) throw IllegalArgumentException("Update ID missing.")

            val cleanTitle = title.trim()
            val cleanMessage = message.trim()
            val cleanVersion = versionTag.trim()

            // Lengths are checked after trimming, so "  ab  " counts as 2 and is rejected.
            if (cleanTitle.length !in 3..120) throw IllegalArgumentException("Title must be 3 to 120 characters.")
            if (cleanMessage.length !in 5..2000) throw IllegalArgumentException("Message must be 5 to 2000 characters.")
            if (cleanVersion.length !in 1..32) throw IllegalArgumentException("Version tag must be 1 to 32 characters.")

            val update = mapOf(
                "title" to cleanTitle,
                "message" to cleanMessage,
                "versionTag" to cleanVersion,
                "category" to category.raw,
                "pinned" to pinned,
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // update() fails if the document does not exist, so this never creates a new update.
            db.collection("game_updates").document(updateId).update(update).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteGameUpdate(updateId: String): Result<Unit> {
        val path = "game_updates/$updateId"
        return try {
            requireUserId()
            if (updateId.isBlank()) throw IllegalArgumentException("Update ID missing.")

            db.collection("game_updates").document(updateId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    suspend fun createShopItem(
        title: String,
        description: String,
        priceDinar: Double,
        category: ShopCategory,
        rewardSummary: String,
        d17RecipientPhone: String
    ): Result<Unit> {
        // The reference is made before the try so its generated path is still available to the
        // error handler in the catch.
        val itemRef = db.collection("shop_items").document()
        return try {
            val uid = requireUserId()
            val cleanTitle = title.trim()
            val cleanDescription = description.trim()
            val cleanReward = rewardSummary.trim()
            val cleanPhone = d17RecipientPhone.trim()

            if (cleanTitle.length !in 2..80) throw IllegalArgumentException("Item title must be 2 to 80 characters.")
            if (cleanDescription.length !in 3..400) throw IllegalArgumentException("Description must be 3 to 400 characters.")
            // Written as a negated range so NaN also fails, since every comparison with NaN is
            // false; 5000.0 itself passes.
            if (!(priceDinar > 0.0 && priceDinar <= 5000.0)) throw IllegalArgumentException("Price must be between 0.01 and 5000 DT.")
            if (cleanReward.length !in 2..120) throw IllegalArgumentException("Reward summary must be 2 to 120 characters.")
            if (cleanPhone.length !in 4..24) throw IllegalArgumentException("D17 recipient number must be 4 to 24 characters.")

            val item = mapOf(
                "title" to cleanTitle,
                "description" to cleanDescription,
                "priceDinar" to priceDinar,
                "category" to category.raw,
                "rewardSummary" to cleanReward,
                "d17RecipientPhone" to cleanPhone,
                "available" to true,
                "createdBy" to uid,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )

            itemRef.set(item).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, itemRef.path)
            Result.failure(e)
        }
    }

    suspend fun toggleShopItemAvailability(itemId: String, available: Boolean): Result<Unit> {
        // The path is built before the blank check, so a blank ID is reported as "shop_items/".
        val path = "shop_items/$itemId"
        return try {
            requireUserId()
            if (itemId.isBlank()) throw IllegalArgumentException("Item ID missing.")
            // Firestore update() fails on a missing document rather than creating it, so toggling
            // never creates an item.
            db.collection("shop_items").document(itemId)
                .update(
                    mapOf(
                        "available" to available,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                .await()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            handleFirestoreError(error, OperationType.UPDATE, path)
            Result.failure(error)
        }
    }

    suspend fun updateShopItem(
        itemId: String,
        title: String,
        description: String,
        priceDinar: Double,
        category: ShopCategory,
        rewardSummary: String,
        d17RecipientPhone: String,
        available: Boolean
    ): Result<Unit> {
        val path = "shop_items/$itemId"
        return try {
            requireUserId()
            if (itemId.isBlank()) throw IllegalArgumentException("Item ID missing.")

            val cleanTitle = title.trim()
            val cleanDescription = description.trim()
            val cleanReward = rewardSummary.trim()
            val cleanPhone = d17RecipientPhone.trim()

            // Lengths are checked after trimming, so "  a  " fails the title rule with length 1.
            require(cleanTitle.length in 2..80) { "Item title must be 2 to 80 characters." }
            require(cleanDescription.length in 3..400) { "Description must be 3 to 400 characters." }
            // Zero is rejected and 5000.0 is accepted, so the valid range is (0, 5000].
            require(priceDinar > 0.0 && priceDinar <= 5_000.0) { "Price must be between 0.01 and 5000 DT." }
            require(cleanReward.length in 2..120) { "Reward summary must be 2 to 120 characters." }
            require(cleanPhone.length in 4..24) { "D17 recipient number must be 4 to 24 characters." }

            db.collection("shop_items").document(itemId)
                .update(
                    mapOf(
                        "title" to cleanTitle,
                        "description" to cleanDescription,
                        "priceDinar" to priceDinar,
                        "category" to category.raw,
                        "rewardSummary" to cleanReward,
                        "d17RecipientPhone" to cleanPhone,
                        "available" to available,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                .await()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            handleFirestoreError(error, OperationType.UPDATE, path)
            Result.failure(error)
        }
    }

    suspend fun deleteShopItem(itemId: String): Result<Unit> {
        val path = "shop_items/$itemId"
        return try {
            requireUserId()
            if (itemId.isBlank()) throw IllegalArgumentException("Item ID missing.")
            // Firestore completes a delete of a missing document without error.
            db.collection("shop_items").document(itemId).delete().await()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            handleFirestoreError(error, OperationType.DELETE, path)
            Result.failure(error)
        }
    }

    // ========== D17 ORDERS ==========

    suspend fun submitD17Order(
        item: ShopItem,
        survivorName: String,
        d17Reference: String,
        senderPhoneHint: String
    ): Result<Unit> {
        // Created before the try so the catch can report its path; document() only generates an ID
        // locally and sends nothing.
        val docRef = db.collection("d17_orders").document()
        return try {
            // The sign-in check runs before input validation, so a signed-out user gets that error
            // first.
            val userId = requireUserId()
            val cleanSurvivor = survivorName.trim()
            val cleanRef = d17Reference.trim()
            val cleanPhone = senderPhoneHint.trim()

            if (item.id.isBlank() || !item.available) throw IllegalArgumentException("Selected shop item is unavailable.")
            // Lengths are checked after trimming, so "  ab  " passes as 2 characters.
            if (cleanSurvivor.length !in 2..30) throw IllegalArgumentException("Survivor name must be 2 to 30 characters.")
            if (cleanRef.length !in 4..40) throw IllegalArgumentException("D17 transaction reference must be 4 to 40 characters.")
            if (cleanPhone.length !in 4..20) throw IllegalArgumentException("Sender phone/hint must be 4 to 20 characters.")

            val payload = mapOf(
                "userId" to userId,
                "survivorName" to cleanSurvivor,
                "itemId" to item.id,
                "itemTitle" to item.title.take(80),
                "amountDinar" to item.priceDinar,
                "d17Reference" to cleanRef,
                "senderPhoneHint" to cleanPhone,
                "status" to OrderStatus.PENDING.raw,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )

            docRef.set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates to the caller instead of turning into
            // a Result.failure.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            Result.failure(e)
        }
    }

    suspend fun cancelD17Order(orderId: String): Result<Unit> {
        // Built before the try so a failure is reported with its path, even when orderId is blank.
        val path = "d17_orders/$orderId"
        return try {
            requireUserId()
            if (orderId.isBlank()) throw IllegalArgumentException("Order ID missing.")

            val updates = mapOf(
                "status" to OrderStatus.CANCELLED.raw,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // update() fails if the document does not exist; that error is reported here and
            // returned as a failure.
            db.collection("d17_orders").document(orderId).update(updates).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun reviewD17Order(
        orderId: String,
        newStatus: OrderStatus,
        adminNote: String?
    ): Result<Unit> {
        val path = "d17_orders/$orderId"
        return try {
            requireUserId()
            if (orderId.isBlank()) throw IllegalArgumentException("Order ID missing.")

            // The note is trimmed and capped at 200 characters, and a blank note becomes null, so
            // this call can never clear a stored note.
            val cleanNote = adminNote?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
            val baseUpdate = mapOf(
                "status" to newStatus.raw,
                "adminNote" to cleanNote,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Leave out null fields so a missing note keeps the stored one
            val readyUpdate = baseUpdate.filterValues { it != null } as Map<String, Any>

            db.collection("d17_orders").document(orderId).update(readyUpdate).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteD17Order(orderId: String): Result<Unit> {
        val path = "d17_orders/$orderId"
        return try {
            requireUserId()
            if (orderId.isBlank()) throw IllegalArgumentException("Order ID missing.")

            // Firestore reports success even when the document is already gone.
            db.collection("d17_orders").document(orderId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    // Moderation ban operations: creating, activating or deactivating, and deleting bans, plus a
    // forced reconnect command that is sent through the control command path.

    suspend fun banTarget(
        targetName: String,
        targetType: BanTargetType,
        reason: String,
        adminName: String
    ): Result<Unit> {
        // The reference is made before the try so the catch can report its path. It gets a new
        // generated ID on every call, so repeated calls create separate bans.
        val docRef = db.collection("moderation_bans").document()
        return try {
            // A missing user or a failed check below throws, and the catch returns that as a
            // failure rather than letting it escape.
            val uid = requireUserId()
            val cleanTarget = targetName.trim()
            // Locale.ROOT keeps the key the same whatever the device locale is. The allowed key
            // length is wider because lowercasing can lengthen text. For example, "  Ali " becomes
            // target "Ali" and key "ali".
            val cleanKey = cleanTarget.lowercase(Locale.ROOT)
            // A blank reason gets a default, and every reason is cut to 200 characters. So the
            // range check below only rejects one-character reasons.
            val cleanReason = reason.trim().ifBlank { "مخالفة قوانين السيرفر" }.take(200)
            val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)
            require(cleanTarget.length in 2..40) { "اسم الهدف يجب أن يكون بين 2 و 40 حرفاً." }
            require(cleanKey.length in 2..64) { "معرف الهدف غير صالح." }
            require(cleanReason.length in 2..200) { "السبب يجب أن يكون بين 2 و 200 حرف." }

            val payload = mapOf(
                "targetName" to cleanTarget,
                "targetKey" to cleanKey,
                "targetType" to targetType.raw,
                "reason" to cleanReason,
                "active" to true,
                "bannedBy" to uid,
                "bannedByName" to cleanAdmin,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            docRef.set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            Result.failure(e)
        }
    }

    suspend fun setBanActive(banId: String, active: Boolean, reason: String): Result<Unit> {
        val collectionPath = "moderation_bans/$banId"
        return try {
            requireUserId()
            require(banId.isNotBlank()) { "Ban ID missing." }
            val cleanReason = reason.trim().ifBlank {
                if (active) "حظر إداري" else "تم رفع الحظر"
            }.take(200)
            // update fails if the ban document does not exist.
            db.collection("moderation_bans").document(banId).update(
                mapOf(
                    "active" to active,
                    "reason" to cleanReason,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, collectionPath)
            Result.failure(e)
        }
    }

    suspend fun deleteBan(banId: String): Result<Unit> {
        val collectionPath = "moderation_bans/$banId"
        return try {
            requireUserId()
            require(banId.isNotBlank()) { "Ban ID missing." }
            db.collection("moderation_bans").document(banId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, collectionPath)
            Result.failure(e)
        }
    }

    suspend fun issueForceReconnect(
        scope: ReconnectScope,
        targetUsername: String?,
        reason: String,
        adminName: String
    ): Result<Unit> {
        return issueControlCommand(
            action = CommandAction.FORCE_RECONNECT,
            scope = scope,
            targetUsername = targetUsername,
            reason = reason,
            adminName = adminName
        )
    }

    // Control-command routines that write kick and reconnect requests to Firestore.

    // ── Issue kick ────────────────────────────────────────────────────────────

    suspend fun issueKick(
        scope: ReconnectScope,
        targetUsername: String?,
        reason: String,
        adminName: String
    ): Result<Unit> = issueControlCommand(
        action = CommandAction.KICK,
        scope = scope,
        targetUsername = targetUsername,
        reason = reason,
        adminName = adminName
    )

    // ── Issue control command (kick or reconnect) ─────────────────────────────

    suspend fun issueControlCommand(
        action: CommandAction,
        scope: ReconnectScope,
        targetUsername: String?,
        reason: String,
        adminName: String
    ): Result<Unit> {
        // Created before the try so the catch can report its path. The document id is generated
        // client-side, with no network call.
        val docRef = db.collection("control_commands").document()
        return try {
            val uid = requireUserId()
            val defaultReason = if (action == CommandAction.KICK)
                "تم طردك بواسطة الإدارة" else "تحديث أو صيانة فورية من المشرف"
            // Reason is trimmed, falls back to the action's default when blank, and is cut to 200
            // chars. So the range check below fails only for a one-char reason, e.g. " x " becomes
            // "x".
            val cleanReason = reason.trim().ifBlank { defaultReason }.take(200)
            // A blank target becomes null, so PLAYER scope is rejected below.
            val cleanTarget = targetUsername?.trim()?.takeIf { it.isNotEmpty() }?.take(40)
            val cleanAdmin  = adminName.trim().ifBlank { "Admin" }.take(60)

            if (scope == ReconnectScope.PLAYER && cleanTarget.isNullOrBlank()) {
                val msg = if (action == CommandAction.KICK)
                    "اكتب اسم اللاعب لطرده." else "اكتب اسم اللاعب لإعادة اتصاله."
                throw IllegalArgumentException(msg)
            }
            if (cleanReason.length !in 2..200) {
                throw IllegalArgumentException("السبب يجب أن يكون بين 2 و 200 حرف.")
            }

            // Null entries (e.g. no target outside PLAYER scope) are left out of the document
            val payload = mapOf(
                "action"          to action.raw,
                "scope"           to scope.raw,
                "targetUsername"  to if (scope == ReconnectScope.PLAYER) cleanTarget else null,
                "reason"          to cleanReason,
                "issuedBy"        to uid,
                "issuedByName"    to cleanAdmin,
                "issuedAt"        to FieldValue.serverTimestamp()
            ).mapNotNull { (k, v) -> if (v != null) k to v else null }.toMap()

            docRef.set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failure Result.
            throw e
        } catch (e: Exception) {
            // Validation errors also land here, so they are logged as a CREATE error and returned
            // as a failure, never thrown.
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            Result.failure(e)
        }
    }

    // Operations that add a community video and assign an admin, with their input checks and Firestore writes.

    // ─── Admin / Video ───────────────────────────────────────────────────────

    suspend fun addCommunityVideo(
        title: String,
        url: String,
        platform: VideoPlatform,
        description: String,
        featured: Boolean,
        adminName: String
    ): Result<Unit> {
        // The document ID is generated locally before the try block so that its path is available
        // to the error handler even when a check fails.
        val docRef = db.collection("community_videos").document()
        return try {
            val uid = requireUserId()

            val cleanTitle = title.trim()
            val cleanUrl = url.trim()
            val cleanDesc = description.trim().takeIf { it.isNotEmpty() }
            // A blank name falls back to "Admin", and the result is cut to 60 characters.
            val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)

            // A failed require throws IllegalArgumentException, which the generic catch turns into
            // Result.failure.
            require(cleanTitle.length in 2..120) { "عنوان الفيديو يجب أن يكون بين 2 و 120 حرف." }
            require(cleanUrl.startsWith("https://") && cleanUrl.length in 10..500) { "رابط الفيديو يجب أن يبدأ بـ https://" }
            require(cleanDesc == null || cleanDesc.length <= 300) { "وصف الفيديو يجب ألا يتجاوز 300 حرف." }

            // Null values are left out of the written document
            val data = mapOf(
                "title" to cleanTitle,
                "url" to cleanUrl,
                "platform" to platform.raw,
                "description" to cleanDesc,
                "featured" to featured,
                "addedBy" to uid,
                "addedByName" to cleanAdmin,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ).filterValues { it != null }
            docRef.set(data).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the coroutine stops instead of being reported as a
            // failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            Result.failure(e)
        }
    }

    suspend fun assignAdmin(
        adminUid: String,
        emailOrLabel: String
    ): Result<Unit> {
        val cleanUid = adminUid.trim()
        // The path is built before validation so that the error handler can report it.
        val path = "admins/$cleanUid"
        return try {
            requireUserId()
            require(cleanUid.matches(VALID_ID_REGEX)) { "معرف UID غير صالح." }

            // Null values are left out of the written document
            val data = mapOf(
                "uid" to cleanUid,
                "email" to emailOrLabel.trim().takeIf { it.isNotEmpty() }?.take(120),
                "addedAt" to FieldValue.serverTimestamp()
            ).filterValues { it != null }
            // set without merge replaces any existing admin document for this UID, including its
            // addedAt.
            db.collection("admins")
                .document(cleanUid)
                .set(data)
                .await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    suspend fun publishLauncherRelease(
        versionCode: Int,
        versionName: String,
        title: String,
        changelog: String,
        downloadUrl: String?,
        fileName: String?,
        fileSizeBytes: Long?,
        mandatory: Boolean,
        adminName: String
    ): Result<Unit> {
        // Used only for error reporting; keep it matching the collection and document written
        // below.
        val path = "launcher_releases/current"
        return try {
            // Runs before validation, so a caller without a user id fails before any input is
            // checked.
            val uid = requireUserId()
            val cleanVersionName = versionName.trim()
            val cleanTitle = title.trim()
            val cleanChangelog = changelog.trim()
            val cleanUrl = downloadUrl?.trim()?.takeIf { it.isNotEmpty() }
            // Names longer than 160 characters are cut short, not rejected.
            val cleanFileName = fileName?.trim()?.takeIf { it.isNotEmpty() }?.take(160)
            // Sizes outside 1..209,715,200 bytes (200 × 1024 × 1024) become null and are left out
            // of the write rather than rejected.
            val cleanFileSize = fileSizeBytes?.takeIf { it in 1..(200L * 1024 * 1024) }
            val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)

            // require throws IllegalArgumentException, which the generic catch turns into
            // Result.failure after passing it to handleFirestoreError.
            require(versionCode in 1..999_999) { "رقم الإصدار (versionCode) يجب أن يكون بين 1 و 999999." }
            require(cleanVersionName.length in 1..32) { "اسم الإصدار يجب أن يكون بين 1 و 32 حرفاً." }
            require(cleanTitle.length in 2..120) { "العنوان يجب أن يكون بين 2 و 120 حرفاً." }
            require(cleanChangelog.length in 3..2000) { "تفاصيل التحديث يجب أن تكون بين 3 و 2000 حرف." }
            if (cleanUrl != null) {
                require(cleanUrl.startsWith("https://") && cleanUrl.length in 10..1000) {
                    "رابط التحميل يجب أن يبدأ بـ https:// ويكون صالحاً."
                }
            }

            // set() without merge replaces the whole document, so any field left out here,
            // including one dropped for being null, is removed from the stored release.
            val data = mapOf<String, Any?>(
                "versionCode" to versionCode,
                "versionName" to cleanVersionName,
                "title" to cleanTitle,
                "changelog" to cleanChangelog,
                "downloadUrl" to cleanUrl,
                "fileName" to cleanFileName,
                "fileSizeBytes" to cleanFileSize,
                "mandatory" to mandatory,
                "updatedBy" to uid,
                "updatedByName" to cleanAdmin,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Drop null values so Firestore does not store explicit nulls.
            db.collection("launcher_releases").document("current")
                .set(data.filterValues { it != null }).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a failed
            // write.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    // ---------------------------------------------------------------------------
    // About page config — admin editable text + social links (singleton doc)
    // ---------------------------------------------------------------------------

    /** Admin: saves the "about" page text and social links into about_config/main. */

    suspend fun saveAboutConfig(
        bio: String,
        instagramUrl: String,
        discordUrl: String,
        youtubeUrl: String,
        tiktokUrl: String,
        websiteUrl: String,
        adminName: String
    ): Result<Unit> {
        val path = "about_config/main"
        return try {
            val uid = requireUserId()
            val cleanBio = bio.trim()
            // The bio may be empty; only the upper bound is checked.
            require(cleanBio.length <= 600) { "النبذة يجب ألا تتجاوز 600 حرف." }
            val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)

            // set() replaces about_config/main, so any link that cleanOptionalHttps returns as
            // null is removed from the stored document.
            val data = mapOf<String, Any?>(
                "bio" to cleanBio,
                "instagramUrl" to cleanOptionalHttps(instagramUrl, "Instagram"),
                "discordUrl" to cleanOptionalHttps(discordUrl, "Discord"),
                "youtubeUrl" to cleanOptionalHttps(youtubeUrl, "YouTube"),
                "tiktokUrl" to cleanOptionalHttps(tiktokUrl, "TikTok"),
                "websiteUrl" to cleanOptionalHttps(websiteUrl, "الموقع"),
                "updatedBy" to uid,
                "updatedByName" to cleanAdmin,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Drop null links before writing.
            db.collection("about_config").document("main")
                .set(data.filterValues { it != null }).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * Save (create or update) a roster member. Length-bounds text fields and
     * cleans the optional links before writing.
     *
     * `existingId` if non-null/non-blank targets that doc, otherwise a new doc is created.
     */
    suspend fun saveRosterMember(
        existingId: String?,
        name: String,
        division: RosterDivision,
        rankBadge: String,
        roleAr: String,
        callsign: String,
        bio: String,
        accent: RosterAccent,
        sortOrder: Int,
        photoBase64: String?,                 // user-uploaded avatar as base64 -> Firestore
        photoUrl: String?,                    // optional remote photo URL
        discordTag: String,                   // readable account name
        discordUrl: String?,                  // optional https URL
        instagramUrl: String?,
        youtubeUrl: String?,
        tiktokUrl: String?,
        adminName: String
    ): Result<Unit> {
        // A blank id counts as absent, so "" or "  " creates a new member.
        val targetId = if (!existingId.isNullOrBlank()) existingId else null
        val docRef = if (targetId != null) {
            db.collection("roster_members").document(targetId)
        } else {
            // document() with no argument picks a fresh random id locally; nothing is written
            // until set below.
            db.collection("roster_members").document()
        }

        return try {
            // Resolved inside try, so a failure here is returned as Result.failure after going
            // through handleFirestoreError.
            val uid = requireUserId()
            // Blank becomes "Admin"; longer names are cut to their first 60 characters.
            val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)
            val cleanName = name.trim()
            val cleanRank = rankBadge.trim()
            val cleanRole = roleAr.trim()
            val cleanCallsign = callsign.trim()
            val cleanBio = bio.trim().ifBlank { null }
            // Out-of-range orders are clamped, not rejected: -5 becomes 0 and 1500 becomes 999.
            val cleanOrder = sortOrder.coerceIn(0, 999)
            // Photo is stored inline as base64.
            val cleanPhotoB64 = photoBase64?.trim()?.ifBlank { null }
            val cleanDiscordTag = discordTag.trim().ifBlank { null }

            // Every check runs before seeding or any write, so a failed require leaves the store
            // untouched and comes back as Result.failure carrying its message.
            require(cleanName.length in 1..40) { "الاسم يجب أن يكون بين 1 و 40 حرفاً." }
            require(cleanRank.length in 1..40) { "الرتبة / الدور يجب أن تكون بين 1 و 40 حرفاً." }
            require(cleanRole.length <= 200) { "وصف الدور يجب ألا يتجاوز 200 حرف." }
            require(cleanCallsign.length <= 20) { "الرمز (Callsign) يجب ألا يتجاوز 20 حرفاً." }
            require(cleanBio == null || cleanBio.length <= 300) { "النبذة يجب ألا تتجاوز 300 حرف." }
            require(cleanDiscordTag == null || cleanDiscordTag.length <= 60) { "حساب ديسكورد يجب ألا يتجاوز 60 حرفاً." }
            // Cap the inline photo at 120,000 characters.
            require(cleanPhotoB64 == null || cleanPhotoB64.length <= 120_000) { "حجم الصورة كبير جداً، اختر صورة أصغر." }

            val cleanPhotoUrl = photoUrl?.cleanHttps("الصورة")
            val cleanDiscordUrl = discordUrl?.cleanHttps("Discord")
            val cleanIgUrl = instagramUrl?.cleanHttps("Instagram")
            val cleanYtUrl = youtubeUrl?.cleanHttps("YouTube")
            val cleanTtUrl = tiktokUrl?.cleanHttps("TikTok")

            // Seed the default roster first if it is still empty, skipping the member being saved.
            seedDefaultsIfEmpty(uid, cleanAdmin, targetId.orEmpty())

            // Existence, not targetId, picks the branch: an id given for a missing doc is created
            // with createdAt.
            val existing = docRef.get().await()
            if (existing.exists()) {
                val update = mutableMapOf<String, Any?>(
                    "name" to cleanName,
                    "division" to division.raw,
                    "rankBadge" to cleanRank,
                    "roleAr" to cleanRole,
                    "callsign" to cleanCallsign,
                    "accentKey" to accent.raw,
                    "sortOrder" to cleanOrder,
                    "updatedBy" to uid,
                    "updatedByName" to cleanAdmin,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // Null-out (remove) optional profile fields when blank so future
                // reads don't keep stale values.
                update["bio"] = cleanBio ?: FieldValue.delete()
                update["photoBase64"] = cleanPhotoB64 ?: FieldValue.delete()
                update["photoUrl"] = cleanPhotoUrl ?: FieldValue.delete()
                update["discordTag"] = cleanDiscordTag ?: FieldValue.delete()
                update["discordUrl"] = cleanDiscordUrl ?: FieldValue.delete()
                update["instagramUrl"] = cleanIgUrl ?: FieldValue.delete()
                update["youtubeUrl"] = cleanYtUrl ?: FieldValue.delete()
                update["tiktokUrl"] = cleanTtUrl ?: FieldValue.delete()
                // update changes only the listed fields, so createdAt is kept.
                docRef.update(update).await()
            } else {
                val payload = mapOf(
                    "name" to cleanName,
                    "division" to division.raw,
                    "rankBadge" to cleanRank,
                    "roleAr" to cleanRole,
                    "callsign" to cleanCallsign,
                    "bio" to cleanBio,
                    "accentKey" to accent.raw,
                    "sortOrder" to cleanOrder,
                    "photoBase64" to cleanPhotoB64,
                    "photoUrl" to cleanPhotoUrl,
                    "discordTag" to cleanDiscordTag,
                    "discordUrl" to cleanDiscordUrl,
                    "instagramUrl" to cleanIgUrl,
                    "youtubeUrl" to cleanYtUrl,
                    "tiktokUrl" to cleanTtUrl,
                    "updatedBy" to uid,
                    "updatedByName" to cleanAdmin,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ).filterValues { it != null } // strip nulls so missing profile fields stay absent
                // set replaces the whole document; with nulls filtered, empty optional fields are
                // simply absent.
                docRef.set(payload).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, docRef.path)
            Result.failure(e)
        }
    }

    suspend fun seedDefaultsIfEmpty(uid: String, adminName: String, skipId: String) {
        val snapshot = db.collection(COLLECTION_ROSTER).limit(1).get().await()
        // Seeding runs only when the roster has no documents; limit(1) reads at most one.
        if (!snapshot.isEmpty) return
        val batch = db.batch()
        DEFAULT_ROSTER_PROFILES
            .filter { it.id != skipId }
            .forEach { profile ->
                batch.set(
                    db.collection(COLLECTION_ROSTER).document(profile.id),
                    mapOf(
                        "name" to profile.name,
                        "division" to profile.division,
                        "rankBadge" to profile.rankBadge,
                        "roleAr" to profile.roleAr,
                        "callsign" to profile.callsign,
                        "bio" to profile.bio?.takeIf { it.isNotBlank() },
                        "accentKey" to profile.accentKey,
                        "sortOrder" to profile.sortOrder,
                        "updatedBy" to uid,
                        "updatedByName" to adminName,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ).filterValues { it != null },
                )
            }
        batch.commit().await()
    }

    suspend fun deleteCommand(cmdId: String): Result<Unit> {
        // Built before the try so the error handler can report the path even when validation
        // fails.
        val path = "$COLLECTION_COMMANDS/$cmdId"
        return try {
            requireUserId()
            require(cmdId.isNotBlank()) { "Command ID missing." }
            db.collection(COLLECTION_COMMANDS).document(cmdId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    suspend fun revokeAdmin(adminUid: String): Result<Unit> {
        val target = adminUid.trim()
        val path = "$COLLECTION_ADMINS/$target"
        return try {
            requireUserId()
            require(ADMIN_UID_REGEX.matches(target)) { "معرف UID غير صالح." }
            db.collection(COLLECTION_ADMINS).document(target).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    suspend fun syncPlayerPresence(
        survivorName: String,
        room: String,
        baseName: String,
        inGame: Boolean,
    ): Result<Unit> {
        // Without a signed-in user nothing is written and success is still returned, so callers
        // never see an error for a signed-out presence sync.
        val uid = auth.currentUser?.uid?.takeIf { it.isNotBlank() } ?: return Result.success(Unit)
        val path = "$COLLECTION_PRESENCE/$uid"
        return try {
            val payload = mapOf(
                "uid" to uid,
                "survivorName" to survivorName.trim().ifBlank { "Survivor" }.take(40),
                "room" to room.trim().take(32),
                "baseName" to baseName.trim().take(40),
                "inGame" to inGame,
                "lastSeenAt" to FieldValue.serverTimestamp(),
            )
            // set replaces the whole document, so each call refreshes lastSeenAt and drops any
            // field not in this payload.
            db.collection(COLLECTION_PRESENCE).document(uid).set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /** Writes the signed-in user's presence to `online_pings/{uid}`; does nothing when nobody is signed in. */
    suspend fun syncOnlinePing(inGame: Boolean): Result<Unit> {
        // A blank uid is handled like no user and returns success.
        val uid = auth.currentUser?.uid?.takeIf { it.isNotBlank() } ?: return Result.success(Unit)
        val path = "online_pings/$uid"
        return try {
            val data = mapOf(
                "uid" to uid,
                "inGame" to inGame,
                "lastSeenAt" to FieldValue.serverTimestamp()
            )
            // set() replaces the whole document, so each ping overwrites the previous one.
            db.collection("online_pings").document(uid).set(data).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteLauncherRelease(): Result<Unit> {
        val path = "launcher_releases/current"
        return try {
            requireUserId()
            db.collection("launcher_releases").document("current").delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    suspend fun sendBroadcastNotification(
        title: String,
        body: String,
        topic: NotificationTopic,
        adminName: String
    ): Result<Unit> {
        // The ref is created outside the try so that ref.path can be used in the error report.
        val ref = db.collection("broadcast_notifications").document()
        return try {
            val uid = requireUserId()
            val t = title.trim()
            val b = body.trim()
            // A blank name becomes "Admin", and any name is cut to 60 characters.
            val n = adminName.trim().ifBlank { "Admin" }.take(60)
            // Lengths are checked after trimming, so " a " counts as 1 character and fails. A
            // failed require is caught below and returned as a failure.
            require(t.length in 2..100) { "عنوان الإشعار يجب أن يكون بين 2 و 100 حرف." }
            require(b.length in 3..400) { "نص الإشعار يجب أن يكون بين 3 و 400 حرف." }
            ref.set(
                mapOf(
                    "title" to t,
                    "body" to b,
                    "topic" to topic.raw,
                    "sentBy" to uid,
                    "sentByName" to n,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, ref.path)
            Result.failure(e)
        }
    }

    suspend fun deleteBroadcastNotification(notifId: String): Result<Unit> {
        val path = "broadcast_notifications/$notifId"
        return try {
            requireUserId()
            require(notifId.isNotBlank()) { "Notification ID missing." }
            db.collection("broadcast_notifications").document(notifId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    /** Returns null for an empty link, otherwise requires an https:// link of 10 to 500 characters. */
    private fun cleanOptionalHttps(raw: String, label: String): String? {
        val v = raw.trim()
        if (v.isEmpty()) return null
        require(v.startsWith("https://") && v.length in 10..500) {
            "رابط $label يجب أن يبدأ بـ https:// ويكون صالحاً."
        }
        return v
    }

    suspend fun updateCommunityVideo(
        videoId: String,
        title: String,
        url: String,
        platform: VideoPlatform,
        description: String,
        featured: Boolean,
    ): Result<Unit> {
        // Built before validation so the error handler gets the path even when the ID is rejected.
        val path = "community_videos/$videoId"
        return try {
            requireUserId()
            require(VALID_ID_REGEX.matches(videoId)) { "Invalid video ID." }
            val cleanTitle = title.trim()
            val cleanUrl = url.trim()
            val cleanDesc = description.trim()
            require(cleanTitle.length in 2..120) { "عنوان الفيديو يجب أن يكون بين 2 و 120 حرف." }
            require(cleanUrl.startsWith("https://") && cleanUrl.length in 10..500) { "رابط الفيديو يجب أن يبدأ بـ https://" }
            require(cleanDesc.length <= 300) { "وصف الفيديو يجب ألا يتجاوز 300 حرف." }
            val updates = mapOf<String, Any>(
                "title" to cleanTitle,
                "url" to cleanUrl,
                "platform" to platform.raw,
                "description" to cleanDesc,
                "featured" to featured,
                "updatedAt" to FieldValue.serverTimestamp(),
            )
            // Firestore's update fails when the document does not exist, so this never creates a
            // video.
            db.collection("community_videos").document(videoId).update(updates).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteCommunityVideo(videoId: String): Result<Unit> {
        val path = "community_videos/$videoId"
        return try {
            requireUserId()
            require(VALID_ID_REGEX.matches(videoId)) { "Invalid video ID." }
            db.collection("community_videos").document(videoId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteRosterMember(memberId: String, adminName: String): Result<Unit> {
        val path = "roster_members/$memberId"
        return try {
            val uid = requireUserId()
            require(VALID_ID_REGEX.matches(memberId)) { "Invalid member ID." }
            // A blank name falls back to "Admin"; longer names are cut to 60 characters.
            val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)
            // Runs before the delete, so if it throws, the member is not deleted and the failure
            // is returned.
            seedDefaultsIfEmpty(uid, cleanAdmin, memberId)
            db.collection("roster_members").document(memberId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    companion object {
        private const val COLLECTION_ADMINS = "admins"
        private const val COLLECTION_COMMANDS = "control_commands"
        private const val COLLECTION_ROSTER = "roster_members"
        private const val COLLECTION_PRESENCE = "player_presence"
        /**
         * Allows 1 to 128 letters, digits, "_" or "-", so the ID can never contain "/" and stays a
         * single document name.
         */
        @JvmField
        val VALID_ID_REGEX = Regex("^[a-zA-Z0-9_-]{1,128}$")
        /**
         * Admin UIDs as revokeAdmin accepts them.
         * Matches 2 to 80 characters with no line breaks.
         */
        private val ADMIN_UID_REGEX = Regex("^.{2,80}$")

        /** Trimmed https link, null when empty; throws when it is not a valid https link. */
        private fun String.cleanHttps(label: String): String? {
            val v = trim()
            if (v.isEmpty()) return null
            if (!v.startsWith("https://") || v.length !in 10..500) {
                throw IllegalArgumentException("رابط $label يجب أن يبدأ بـ https:// ويكون صالحاً.")
            }
            return v
        }
    }
}


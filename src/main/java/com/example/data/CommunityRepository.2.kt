package com.example.data

import com.example.model.UpdateCategory
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class CommunityRepository(val db: FirebaseFirestore) {

    val auth: FirebaseAuth = Firebase.auth

    companion object {
        /**
         * 1 to 128 characters, each a letter, digit, underscore or hyphen.
         */
        val VALID_ID_REGEX = Regex("^[a-zA-Z0-9_\\-]{1,128}$")
    }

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
    fun observeGameUpdates(): Flow<List<GameUpdate>> = db.collection("game_updates")
        .snapshots()
        .map { querySnapshot ->
            querySnapshot.documents.mapNotNull { doc ->
                try {
                    val rawCategory = doc.getString("category")
                    // Unknown or missing category values fall back to the first enum entry instead
                    // of dropping the update.
                    val category = UpdateCategory.entries.firstOrNull { it.raw == rawCategory }
                        ?: UpdateCategory.entries.first()
                    GameUpdate(
                        id = doc.id,
                        title = doc.getString("title") ?: "",
                        message = doc.getString("message") ?: "",
                        versionTag = doc.getString("versionTag") ?: "1.0",
                        category = category,
                        pinned = doc.getBoolean("pinned") ?: false,
                        authorId = doc.getString("authorId") ?: "",
                        authorName = doc.getString("authorName") ?: "Admin",
                        createdAt = doc.getTimestamp("createdAt")?.toDate()?.time ?: System.currentTimeMillis()
                    )
                } catch (e: Exception) {
                    // A document that fails to convert is skipped so one bad entry does not empty
                    // the whole list.
                    null
                }
            }.sortedWith(compareByDescending<GameUpdate> { it.pinned }.thenByDescending { it.createdAt })
        }

    fun observeAboutConfig(): Flow<AboutConfig?> = db.collection("about_config")
        .document("main")
        .snapshots()
        .map { doc ->
            if (!doc.exists()) return@map null
            AboutConfig(
                creditName = doc.getString("creditName") ?: "Community Creator",
                bio = doc.getString("bio") ?: "",
                githubUrl = doc.getString("githubUrl") ?: "",
                discordUrl = doc.getString("discordUrl") ?: "",
                contactEmail = doc.getString("contactEmail") ?: ""
            )
        }

    fun observeActiveBans(): Flow<List<ModerationBan>> = db.collection("moderation_bans")
        .whereEqualTo("active", true)
        .snapshots()
        .map { querySnapshot ->
            querySnapshot.documents.mapNotNull { doc -> doc.toObject(ModerationBan::class.java) }
        }

    fun observeAdminsList(isBootstrappedAdmin: Boolean): Flow<List<String>> {
        // Callers without the flag get a fixed empty list and no listener is attached.
        if (!isBootstrappedAdmin) return flowOf(emptyList())
        return db.collection("admins")
            .snapshots()
            .map { querySnapshot ->
                querySnapshot.documents.map { doc -> doc.id }
            }
    }

    fun observeBroadcastNotifications(): Flow<List<BroadcastNotification>> = db.collection("broadcast_notifications")
        .snapshots()
        .map { querySnapshot ->
            querySnapshot.documents.mapNotNull { doc ->
                try {
                    BroadcastNotification(
                        id = doc.id,
                        message = doc.getString("message") ?: "",
                        createdAt = doc.getTimestamp("createdAt")?.toDate()?.time ?: System.currentTimeMillis(),
                        createdBy = doc.getString("createdBy")?.takeIf { it.isNotBlank() }
                    )
                } catch (e: Exception) {
                    null
                }
            }
        }

    fun observeCommunityVideos(): Flow<List<CommunityVideo>> = db.collection("community_videos")
        .snapshots()
        .map { querySnapshot ->
            querySnapshot.documents.mapNotNull { doc -> doc.toObject(CommunityVideo::class.java) }
        }

    fun observeControlCommands(): Flow<List<ControlCommand>> = db.collection("control_commands")
        .snapshots()
        .map { querySnapshot ->
            querySnapshot.documents.mapNotNull { doc -> doc.toObject(ControlCommand::class.java) }
        }

    fun observeIsAdmin(userId: String, email: String?, isEmailVerified: Boolean): Flow<Boolean> {
        // The verified owner address short-circuits before the blank-ID check, so it counts as
        // admin even without a user ID.
        if (isBootstrappedAdminEmail(email, isEmailVerified)) return flowOf(true)
        // A blank ID cannot name a document, so it is reported as not admin without a query.
        if (userId.isBlank()) return flowOf(false)
        return db.collection("admins")
            .document(userId)
            .snapshots()
            .map { doc -> doc.exists() }
    }

    fun observeLatestLauncherRelease(): Flow<LauncherRelease?> = db.collection("launcher_releases")
        .document("current")
        .snapshots()
        .map { doc ->
            if (!doc.exists()) return@map null
            doc.toObject(LauncherRelease::class.java)
        }

    fun observeModerationBans(): Flow<List<ModerationBan>> = db.collection("moderation_bans")
        .snapshots()
        .map { querySnapshot ->
            querySnapshot.documents.mapNotNull { doc -> doc.toObject(ModerationBan::class.java) }
        }

    // Counts pings seen within the last activeWindowMs milliseconds
    fun observeOnlinePingCount(activeWindowMs: Long): Flow<Int> = db.collection("online_pings")
        .snapshots()
        .map { querySnapshot ->
            val cutoff = System.currentTimeMillis() - activeWindowMs
            querySnapshot.documents.count { doc ->
                (doc.getTimestamp("lastSeen")?.toDate()?.time ?: 0L) >= cutoff
            }
        }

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
        return query
            .snapshots()
            .map { querySnapshot ->
                querySnapshot.documents.mapNotNull { doc -> doc.toObject(D17Order::class.java) }
            }
    }

    fun observePlayerPresence(isBootstrappedAdmin: Boolean): Flow<List<PlayerPresence>> {
        if (!isBootstrappedAdmin) return flowOf(emptyList())
        return db.collection("player_presence")
            .snapshots()
            .map { querySnapshot ->
                querySnapshot.documents.mapNotNull { doc ->
                    try {
                        PlayerPresence(
                            userId = doc.id,
                            email = doc.getString("email") ?: "Verified Premium Player",
                            launcherMode = doc.getString("launcherMode") ?: "PLAY DR17",
                            statusLabel = doc.getString("statusLabel")
                                ?: if (doc.getString("launcherMode") == "OpenLauncher Nexus") "Recovery Nexus" else "Player Play",
                            lastSeen = doc.getTimestamp("lastSeen")?.toDate()?.time ?: System.currentTimeMillis()
                        )
                    } catch (e: Exception) {
                        null
                    }
                }.sortedByDescending { playerPresence ->
                    playerPresence.lastSeen
                }
            }
    }

    fun observeRosterMembers(): Flow<List<RosterMember>> = db.collection("roster_members")
        .snapshots()
        .map { querySnapshot ->
            querySnapshot.documents.mapNotNull { doc -> doc.toObject(RosterMember::class.java) }
        }

    fun observeShopItems(): Flow<List<ShopItem>> = db.collection("shop_items")
        .snapshots()
        .map { querySnapshot ->
            querySnapshot.documents.mapNotNull { doc -> doc.toObject(ShopItem::class.java) }
        }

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

}

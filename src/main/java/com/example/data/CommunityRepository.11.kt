package com.example.data

import com.example.model.DEFAULT_ROSTER_PROFILES
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class CommunityRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
) {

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
            require(VALID_ID_REGEX.matches(target)) { "معرف UID غير صالح." }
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

    companion object {
        private const val COLLECTION_ADMINS = "admins"
        private const val COLLECTION_COMMANDS = "control_commands"
        private const val COLLECTION_ROSTER = "roster_members"
        private const val COLLECTION_PRESENCE = "player_presence"
        /**
         * Matches 2 to 80 characters with no line breaks.
         */
        private val VALID_ID_REGEX = Regex("^.{2,80}$")
    }
}

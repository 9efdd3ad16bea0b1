package com.example.data

import com.example.model.BanTargetType
import com.example.model.CommandAction
import com.example.model.ReconnectScope
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

// Moderation ban operations: creating, activating or deactivating, and deleting bans, plus a
// forced reconnect command that is sent through the control command path.
class CommunityRepository {
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    companion object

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
        targetUsername: String,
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

}

package com.example.data

import com.example.model.CommandAction
import com.example.model.ReconnectScope
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

// Control-command routines that write kick and reconnect requests to Firestore.
class CommunityRepository {

    companion object

    @JvmField
    val db = FirebaseFirestore.getInstance()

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

}

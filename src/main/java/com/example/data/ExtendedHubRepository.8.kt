package com.example.data

import com.example.model.WarningSeverity
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

class ExtendedHubRepository(
    private val db: FirebaseFirestore,
) {

// ── Delete report ──────────────────────────────────────────────────────────

    suspend fun deleteReport(reportId: String, adminName: String): Result<Unit> =
        safeWrite("player_reports/$reportId") {
            requireUid()
            db.collection("player_reports").document(reportId).delete().await()
            // The audit entry is written only after the delete succeeds, so a failed delete leaves
            // no record. The id is cut to its first 12 characters.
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
        // Lengths are checked after trimming, so whitespace-only input fails.
        require(cleanTarget.length in 2..40) { "اسم اللاعب يجب أن يكون 2 إلى 40 حرفاً." }
        require(cleanReason.length in 2..200) { "سبب التحذير مطلوب." }
        // A blank name falls back to "Admin", and the name is capped at 60 characters.
        val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)

        // document() creates a fresh id, so issuing the same warning twice stores two documents.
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
}

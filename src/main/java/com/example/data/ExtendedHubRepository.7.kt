package com.example.data

import com.example.model.ReportCategory
import com.example.model.ReportStatus
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

// Suspend functions that vote on polls, submit player reports and update a report's status.
// They write through safeWrite, and report status changes are recorded with recordAudit.
class ExtendedHubRepository(val db: FirebaseFirestore) {

    // ---------------- POLLS ----------------
    suspend fun voteOnPoll(pollId: String, optionIndex: Int) = safeWrite("poll_votes/$pollId") {
        val uid = requireUid()
        // Keying the document by poll and user keeps one vote per user per poll, and set
        // overwrites it, so voting again replaces the earlier option.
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
        // The length is checked after trimming, so "  abc  " counts as 3 characters and is
        // rejected.
        require(desc.length in 5..600) { "تفاصيل البلاغ يجب أن تكون 5 أحرف على الأقل." }
        val data = mutableMapOf<String, Any>(
            "userId" to uid,
            "reporterName" to (reporterName.trim().ifBlank { "Survivor" }).take(40),
            "category" to category.raw,
            "description" to desc,
            "status" to ReportStatus.OPEN.raw,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // The targetName field is left out entirely when the name is null or blank.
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
        // A blank note leaves any existing adminNote unchanged.
        if (note.isNotBlank()) updates["adminNote"] = note.take(240)
        db.collection("player_reports").document(reportId).update(updates).await()
        // The audit entry is written only after the update succeeds, and it carries the trimmed
        // note without the 240-character cap.
        recordAudit(
            adminName, "REPORT_STATUS", reportId.take(12),
            status.labelAr + ": " + note
        )
    }

}

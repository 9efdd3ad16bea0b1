package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

// Poll operations: creating a poll, opening or closing it, and deleting it. Each one
// writes to Firestore and records an audit entry.
class ExtendedHubRepository(
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    suspend fun createPoll(question: String, options: List<String>, adminName: String): Result<Unit> =
        safeWrite("community_polls") {
            val uid = requireUid()
            val q = question.trim()
            // Cut to four after blanks are dropped, so extra options are silently discarded; e.g.
            // ["A"," ","B","C","D","E"] becomes ["A","B","C","D"].
            val opts = options.map { it.trim() }.filter { it.isNotBlank() }.take(4)
            require(q.length in 3..180) { "السؤال يجب أن يكون بين 3 و 180 حرفاً." }
            require(opts.size in 2..4) { "أضف من 2 إلى 4 خيارات." }
            // Blank names fall back to "Admin", and at most 60 characters are stored.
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
            // Runs only after the write has completed, so a failed write leaves no audit entry.
            recordAudit(name, "CREATE_POLL", q.take(40), "${opts.size} خيارات")
        }

    suspend fun togglePollOpen(pollId: String, open: Boolean, adminName: String): Result<Unit> =
        safeWrite("community_polls/$pollId") {
            requireUid()
            // Firestore update fails on a missing document, so an unknown pollId does not create a
            // poll.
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
}

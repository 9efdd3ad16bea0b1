package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

class ExtendedHubRepository(
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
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
        val uid = requireUid()
        val cleanTitle = title.trim()
        val cleanDescription = description.trim()
        // Reward is only trimmed and cut to 120 chars, never validated, so it may be empty.
        val cleanReward = reward.trim().take(120)
        require(cleanTitle.length in 2..100) { "عنوان الفعالية يجب أن يكون بين 2 و 100 حرف." }
        require(cleanDescription.length in 2..400) { "وصف الفعالية يجب أن يكون بين 2 و 400 حرف." }
        // An end equal to the start passes.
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
            db.collection("community_events").document().set(payload).await()
            // Runs only after await returns, so a failed write records no audit entry.
            recordAudit(safeAdminName, "CREATE_EVENT", cleanTitle, cleanReward)
        } else {
            // Firestore's update fails when the document doesn't exist, so an unknown id is never
            // recreated. Creator fields and createdAt are left out so an edit keeps the original
            // values.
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

    suspend fun deleteEvent(eventId: String, title: String, adminName: String) = safeWrite("community_events/$eventId") {
        requireUid()
        db.collection("community_events").document(eventId).delete().await()
        // adminName is audited as given, without saveEvent's trim, fallback and 60-char cap.
        recordAudit(adminName, "DELETE_EVENT", title, "تم حذف الفعالية")
    }
}

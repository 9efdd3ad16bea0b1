package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

class ExtendedHubRepository(
    val db: FirebaseFirestore
) {

    suspend fun createPromoCode(
        rawCode: String,
        rewardLabel: String,
        xpBonus: Int,
        maxUses: Int,
        adminName: String
    ): Result<Unit> = safeWrite("promo_codes") {
        val uid = requireUid()
        // Bounds are checked on the sanitized value, so they apply to the document ID actually
        // written, not to the raw input.
        val code = sanitizeDocId(rawCode)
        val cleanReward = rewardLabel.trim()

        // Bounds checks on the input before anything is written
        if (code.length !in 3..32) {
            throw IllegalArgumentException("الكود يجب أن يكون 3 إلى 32 حرفاً إنجليزياً أو رقماً.")
        }
        if (cleanReward.length !in 2..120) throw IllegalArgumentException("وصف الجائزة مطلوب.")
        if (xpBonus !in 0..2500) throw IllegalArgumentException("نقاط XP بين 0 و 2500.")
        if (maxUses !in 1..100_000) throw IllegalArgumentException("عدد الاستخدامات غير صالح.")

        // A blank name falls back to "Admin", and the name is capped at 60 characters.
        val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)
        // set() without merge replaces any existing code with the same ID, so usedCount starts
        // again at 0.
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
        // Reached only after the write has completed; a failed write throws first.
        recordAudit(cleanAdmin, "CREATE_PROMO", code, "$cleanReward (max=$maxUses)")
    }

    suspend fun togglePromoCode(codeId: String, active: Boolean, adminName: String): Result<Unit> =
        safeWrite("promo_codes/$codeId") {
            requireUid()
            // update() fails if the code document does not exist.
            db.collection("promo_codes").document(codeId)
                .update(mapOf("active" to active, "updatedAt" to FieldValue.serverTimestamp()))
                .await()
            recordAudit(adminName, "TOGGLE_PROMO", codeId, "active=$active")
        }

    suspend fun deletePromoCode(codeId: String, adminName: String): Result<Unit> =
        safeWrite("promo_codes/$codeId") {
            requireUid()
            // Firestore delete succeeds even when the document is already gone, so the audit entry
            // is still recorded.
            db.collection("promo_codes").document(codeId).delete().await()
            recordAudit(adminName, "DELETE_PROMO", codeId, "تم حذف الكود")
        }

}

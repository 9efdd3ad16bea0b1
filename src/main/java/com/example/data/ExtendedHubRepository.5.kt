package com.example.data

import com.example.model.PromoCode
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class ExtendedHubRepository(
    val db: FirebaseFirestore
) {
    // --- REDEEM PROMO CODE ---
    suspend fun redeemPromoCode(
        rawCode: String,
        survivorName: String
    ): Result<PromoCode> {
        return try {
            val uid = requireUid()
            val cleanedCode = sanitizeDocId(rawCode)

            if (cleanedCode.length !in 3..32) {
                throw IllegalArgumentException("أدخل كود هدية صالحاً.")
            }

            val codeRef = db.collection("promo_codes").document(cleanedCode)

            // Prevent double-claim using deterministic claims ledger collection
            val claimDocId = "${cleanedCode}_$uid"
            val claimRef = db.collection("redeem_claims").document(claimDocId)

            // Blank names become "Survivor"; capped at 40 characters.
            val cleanName = survivorName.trim().ifBlank { "Survivor" }.take(40)

            // The block may rerun on contention; any throw inside aborts it with no writes.
            val codeData = db.runTransaction { tx ->
                val codeSnap = tx.get(codeRef)

                val data = codeSnap.toObject(PromoCode::class.java)
                    ?: throw IllegalStateException("الكود غير موجود.")

                if (!data.active) {
                    throw IllegalArgumentException("هذا الكود متوقف حالياً.")
                }

                if (data.usedCount >= data.maxUses) {
                    throw IllegalArgumentException("تم استنفاذ عدد استخدامات هذا الكود.")
                }

                val exp = data.expiresAtMillis
                // Null expiry means the code never expires; checked against the device clock.
                if (exp != null && exp < System.currentTimeMillis()) {
                    throw IllegalStateException("انتهت صلاحية هذا الكود.")
                }

                // Read before any write, as Firestore transactions require; the code_uid id makes
                // a second claim by the same user hit this document.
                val claimSnap = tx.get(claimRef)
                if (claimSnap.exists()) {
                    throw IllegalStateException("لقد استخدمت هذا الكود من قبل.")
                }

                // 1. Update the code record (incrementing usage count)
                tx.update(
                    codeRef,
                    mapOf(
                        "usedCount" to (data.usedCount + 1),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )

                // 2. Create claims ledger record
                tx.set(
                    claimRef,
                    mapOf(
                        "codeId" to cleanedCode,
                        "code" to data.code,
                        "userId" to uid,
                        "survivorName" to cleanName,
                        "rewardLabel" to data.rewardLabel,
                        "xpBonus" to data.xpBonus,
                        "claimedAt" to FieldValue.serverTimestamp()
                    )
                )

                // Holds the pre-increment usedCount, e.g. 4 when the stored count becomes 5.
                data
            }.await()

            // 3. Increment Survivor XP if the code grants any
            if (codeData.xpBonus > 0) {
                // Runs after the transaction commits; if it throws, the claim and usage count stay
                // recorded but failure is returned.
                addXpToProfile(uid, cleanName, codeData.xpBonus)
            }

            Result.success(codeData)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being returned as a failed
            // Result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

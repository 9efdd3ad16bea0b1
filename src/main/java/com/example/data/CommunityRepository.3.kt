package com.example.data

import com.example.model.ShopCategory
import com.example.model.UpdateCategory
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

// Firestore failures are reported through the shared error handler and returned as a failed Result.
class CommunityRepository(val db: FirebaseFirestore) {

    suspend fun updateGameUpdate(
        updateId: String,
        title: String,
        message: String,
        versionTag: String,
        category: UpdateCategory,
        pinned: Boolean
    ): Result<Unit> {
        // Built before validation so even a blank ID or a missing user is reported with a path.
        val path = "game_updates/$updateId"
        return try {
            requireUserId()
            if (updateId.isBlank()) throw IllegalArgumentException("Update ID missing.")

            val cleanTitle = title.trim()
            val cleanMessage = message.trim()
            val cleanVersion = versionTag.trim()

            // Lengths are checked after trimming, so "  ab  " counts as 2 and is rejected.
            if (cleanTitle.length !in 3..120) throw IllegalArgumentException("Title must be 3 to 120 characters.")
            if (cleanMessage.length !in 5..2000) throw IllegalArgumentException("Message must be 5 to 2000 characters.")
            if (cleanVersion.length !in 1..32) throw IllegalArgumentException("Version tag must be 1 to 32 characters.")

            val update = mapOf(
                "title" to cleanTitle,
                "message" to cleanMessage,
                "versionTag" to cleanVersion,
                "category" to category.raw,
                "pinned" to pinned,
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // update() fails if the document does not exist, so this never creates a new update.
            db.collection("game_updates").document(updateId).update(update).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteGameUpdate(updateId: String): Result<Unit> {
        val path = "game_updates/$updateId"
        return try {
            requireUserId()
            if (updateId.isBlank()) throw IllegalArgumentException("Update ID missing.")

            db.collection("game_updates").document(updateId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    suspend fun createShopItem(
        title: String,
        description: String,
        priceDinar: Double,
        category: ShopCategory,
        rewardSummary: String,
        d17RecipientPhone: String
    ): Result<Unit> {
        // The reference is made before the try so its generated path is still available to the
        // error handler in the catch.
        val itemRef = db.collection("shop_items").document()
        return try {
            val uid = requireUserId()
            val cleanTitle = title.trim()
            val cleanDescription = description.trim()
            val cleanReward = rewardSummary.trim()
            val cleanPhone = d17RecipientPhone.trim()

            if (cleanTitle.length !in 2..80) throw IllegalArgumentException("Item title must be 2 to 80 characters.")
            if (cleanDescription.length !in 3..400) throw IllegalArgumentException("Description must be 3 to 400 characters.")
            // Written as a negated range so NaN also fails, since every comparison with NaN is
            // false; 5000.0 itself passes.
            if (!(priceDinar > 0.0 && priceDinar <= 5000.0)) throw IllegalArgumentException("Price must be between 0.01 and 5000 DT.")
            if (cleanReward.length !in 2..120) throw IllegalArgumentException("Reward summary must be 2 to 120 characters.")
            if (cleanPhone.length !in 4..24) throw IllegalArgumentException("D17 recipient number must be 4 to 24 characters.")

            val item = mapOf(
                "title" to cleanTitle,
                "description" to cleanDescription,
                "priceDinar" to priceDinar,
                "category" to category.raw,
                "rewardSummary" to cleanReward,
                "d17RecipientPhone" to cleanPhone,
                "available" to true,
                "createdBy" to uid,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )

            itemRef.set(item).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, itemRef.path)
            Result.failure(e)
        }
    }

    companion object {
    }
}

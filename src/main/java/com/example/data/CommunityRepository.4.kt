package com.example.data

import com.example.model.ShopCategory
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Each operation returns a Result instead of throwing, and only cancellation escapes.
 */
class CommunityRepository(
    val db: FirebaseFirestore
) {
    companion object

    suspend fun toggleShopItemAvailability(itemId: String, available: Boolean): Result<Unit> {
        // The path is built before the blank check, so a blank ID is reported as "shop_items/".
        val path = "shop_items/$itemId"
        return try {
            requireUserId()
            if (itemId.isBlank()) throw IllegalArgumentException("Item ID missing.")
            // Firestore update() fails on a missing document rather than creating it, so toggling
            // never creates an item.
            db.collection("shop_items").document(itemId)
                .update(
                    mapOf(
                        "available" to available,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                .await()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            handleFirestoreError(error, OperationType.UPDATE, path)
            Result.failure(error)
        }
    }

    suspend fun updateShopItem(
        itemId: String,
        title: String,
        description: String,
        priceDinar: Double,
        category: ShopCategory,
        rewardSummary: String,
        d17RecipientPhone: String,
        available: Boolean
    ): Result<Unit> {
        val path = "shop_items/$itemId"
        return try {
            requireUserId()
            if (itemId.isBlank()) throw IllegalArgumentException("Item ID missing.")

            val cleanTitle = title.trim()
            val cleanDescription = description.trim()
            val cleanReward = rewardSummary.trim()
            val cleanPhone = d17RecipientPhone.trim()

            // Lengths are checked after trimming, so "  a  " fails the title rule with length 1.
            require(cleanTitle.length in 2..80) { "Item title must be 2 to 80 characters." }
            require(cleanDescription.length in 3..400) { "Description must be 3 to 400 characters." }
            // Zero is rejected and 5000.0 is accepted, so the valid range is (0, 5000].
            require(priceDinar > 0.0 && priceDinar <= 5_000.0) { "Price must be between 0.01 and 5000 DT." }
            require(cleanReward.length in 2..120) { "Reward summary must be 2 to 120 characters." }
            require(cleanPhone.length in 4..24) { "D17 recipient number must be 4 to 24 characters." }

            db.collection("shop_items").document(itemId)
                .update(
                    mapOf(
                        "title" to cleanTitle,
                        "description" to cleanDescription,
                        "priceDinar" to priceDinar,
                        "category" to category.raw,
                        "rewardSummary" to cleanReward,
                        "d17RecipientPhone" to cleanPhone,
                        "available" to available,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                .await()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            handleFirestoreError(error, OperationType.UPDATE, path)
            Result.failure(error)
        }
    }

    suspend fun deleteShopItem(itemId: String): Result<Unit> {
        val path = "shop_items/$itemId"
        return try {
            requireUserId()
            if (itemId.isBlank()) throw IllegalArgumentException("Item ID missing.")
            // Firestore completes a delete of a missing document without error.
            db.collection("shop_items").document(itemId).delete().await()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            handleFirestoreError(error, OperationType.DELETE, path)
            Result.failure(error)
        }
    }
}

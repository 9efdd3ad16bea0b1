package com.example.data

import com.example.model.OrderStatus
import com.example.model.ShopItem
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Community repository backed by Cloud Firestore, with Firestore errors reported per document path.
 */
class CommunityRepository(val db: FirebaseFirestore = FirebaseFirestore.getInstance()) {

    companion object

    // ========== D17 ORDERS ==========

    suspend fun submitD17Order(
        item: ShopItem,
        survivorName: String,
        d17Reference: String,
        senderPhoneHint: String
    ): Result<Unit> {
        // Created before the try so the catch can report its path; document() only generates an ID
        // locally and sends nothing.
        val docRef = db.collection("d17_orders").document()
        return try {
            // The sign-in check runs before input validation, so a signed-out user gets that error
            // first.
            val userId = requireUserId()
            val cleanSurvivor = survivorName.trim()
            val cleanRef = d17Reference.trim()
            val cleanPhone = senderPhoneHint.trim()

            if (item.id.isBlank() || !item.available) throw IllegalArgumentException("Selected shop item is unavailable.")
            // Lengths are checked after trimming, so "  ab  " passes as 2 characters.
            if (cleanSurvivor.length !in 2..30) throw IllegalArgumentException("Survivor name must be 2 to 30 characters.")
            if (cleanRef.length !in 4..40) throw IllegalArgumentException("D17 transaction reference must be 4 to 40 characters.")
            if (cleanPhone.length !in 4..20) throw IllegalArgumentException("Sender phone/hint must be 4 to 20 characters.")

            val payload = mapOf(
                "userId" to userId,
                "survivorName" to cleanSurvivor,
                "itemId" to item.id,
                "itemTitle" to item.title.take(80),
                "amountDinar" to item.priceDinar,
                "d17Reference" to cleanRef,
                "senderPhoneHint" to cleanPhone,
                "status" to OrderStatus.PENDING.raw,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )

            docRef.set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates to the caller instead of turning into
            // a Result.failure.
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.CREATE, docRef.path)
            Result.failure(e)
        }
    }

    suspend fun cancelD17Order(orderId: String): Result<Unit> {
        // Built before the try so a failure is reported with its path, even when orderId is blank.
        val path = "d17_orders/$orderId"
        return try {
            requireUserId()
            if (orderId.isBlank()) throw IllegalArgumentException("Order ID missing.")

            val updates = mapOf(
                "status" to OrderStatus.CANCELLED.raw,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // update() fails if the document does not exist; that error is reported here and
            // returned as a failure.
            db.collection("d17_orders").document(orderId).update(updates).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun reviewD17Order(
        orderId: String,
        newStatus: OrderStatus,
        adminNote: String?
    ): Result<Unit> {
        val path = "d17_orders/$orderId"
        return try {
            requireUserId()
            if (orderId.isBlank()) throw IllegalArgumentException("Order ID missing.")

            // The note is trimmed and capped at 200 characters, and a blank note becomes null, so
            // this call can never clear a stored note.
            val cleanNote = adminNote?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
            val baseUpdate = mapOf(
                "status" to newStatus.raw,
                "adminNote" to cleanNote,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Leave out null fields so a missing note keeps the stored one
            val readyUpdate = baseUpdate.filterValues { it != null } as Map<String, Any>

            db.collection("d17_orders").document(orderId).update(readyUpdate).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteD17Order(orderId: String): Result<Unit> {
        val path = "d17_orders/$orderId"
        return try {
            requireUserId()
            if (orderId.isBlank()) throw IllegalArgumentException("Order ID missing.")

            // Firestore reports success even when the document is already gone.
            db.collection("d17_orders").document(orderId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.DELETE, path)
            Result.failure(e)
        }
    }
}

package com.example.data

import com.example.model.VideoPlatform
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

// Operations that add a community video and assign an admin, with their input checks and Firestore writes.
// Used here, declared in other parts of the class:
//   fun requireUserId(): String
class CommunityRepository(@JvmField val db: FirebaseFirestore) {

    // ─── Admin / Video ───────────────────────────────────────────────────────

    suspend fun addCommunityVideo(
        title: String,
        url: String,
        platform: VideoPlatform,
        description: String,
        featured: Boolean,
        adminName: String
    ): Result<Unit> {
        // The document ID is generated locally before the try block so that its path is available
        // to the error handler even when a check fails.
        val docRef = db.collection("community_videos").document()
        return try {
            val uid = requireUserId()

            val cleanTitle = title.trim()
            val cleanUrl = url.trim()
            val cleanDesc = description.trim().takeIf { it.isNotEmpty() }
            // A blank name falls back to "Admin", and the result is cut to 60 characters.
            val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)

            // A failed require throws IllegalArgumentException, which the generic catch turns into
            // Result.failure.
            require(cleanTitle.length in 2..120) { "عنوان الفيديو يجب أن يكون بين 2 و 120 حرف." }
            require(cleanUrl.startsWith("https://") && cleanUrl.length in 10..500) { "رابط الفيديو يجب أن يبدأ بـ https://" }
            require(cleanDesc == null || cleanDesc.length <= 300) { "وصف الفيديو يجب ألا يتجاوز 300 حرف." }

            // Null values are left out of the written document
            val data = mapOf(
                "title" to cleanTitle,
                "url" to cleanUrl,
                "platform" to platform.raw,
                "description" to cleanDesc,
                "featured" to featured,
                "addedBy" to uid,
                "addedByName" to cleanAdmin,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ).filterValues { it != null }
            docRef.set(data).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the coroutine stops instead of being reported as a
            // failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            Result.failure(e)
        }
    }

    companion object {
        /**
         * Allows 1 to 128 letters, digits, "_" or "-", so the ID can never contain "/" and stays a
         * single document name.
         */
        @JvmField
        val VALID_ID_REGEX = Regex("^[a-zA-Z0-9_-]{1,128}$")
    }

    suspend fun assignAdmin(
        adminUid: String,
        emailOrLabel: String
    ): Result<Unit> {
        val cleanUid = adminUid.trim()
        // The path is built before validation so that the error handler can report it.
        val path = "admins/$cleanUid"
        return try {
            requireUserId()
            require(cleanUid.matches(VALID_ID_REGEX)) { "معرف UID غير صالح." }

            // Null values are left out of the written document
            val data = mapOf(
                "uid" to cleanUid,
                "email" to emailOrLabel.trim().takeIf { it.isNotEmpty() }?.take(120),
                "addedAt" to FieldValue.serverTimestamp()
            ).filterValues { it != null }
            // set without merge replaces any existing admin document for this UID, including its
            // addedAt.
            db.collection("admins")
                .document(cleanUid)
                .set(data)
                .await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

}

package com.example.data

import com.example.model.VideoPlatform
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class CommunityRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    companion object {
        /** Lax safety floor — rejects path-traversal / injection attempts
         *  while accepting any Firestore-generated auto-ID length. */
        private val VALID_ID_REGEX = Regex("^[a-zA-Z0-9_-]{1,128}$")

        /** Trimmed https link, null when empty; throws when it is not a valid https link. */
        private fun String.cleanHttps(label: String): String? {
            val v = trim()
            if (v.isEmpty()) return null
            if (!v.startsWith("https://") || v.length !in 10..500) {
                throw IllegalArgumentException("رابط $label يجب أن يبدأ بـ https:// ويكون صالحاً.")
            }
            return v
        }
    }

    suspend fun updateCommunityVideo(
        videoId: String,
        title: String,
        url: String,
        platform: VideoPlatform,
        description: String,
        featured: Boolean,
    ): Result<Unit> {
        // Built before validation so the error handler gets the path even when the ID is rejected.
        val path = "community_videos/$videoId"
        return try {
            requireUserId()
            require(VALID_ID_REGEX.matches(videoId)) { "Invalid video ID." }
            val cleanTitle = title.trim()
            val cleanUrl = url.trim()
            val cleanDesc = description.trim()
            require(cleanTitle.length in 2..120) { "عنوان الفيديو يجب أن يكون بين 2 و 120 حرف." }
            require(cleanUrl.startsWith("https://") && cleanUrl.length in 10..500) { "رابط الفيديو يجب أن يبدأ بـ https://" }
            require(cleanDesc.length <= 300) { "وصف الفيديو يجب ألا يتجاوز 300 حرف." }
            val updates = mapOf<String, Any>(
                "title" to cleanTitle,
                "url" to cleanUrl,
                "platform" to platform.raw,
                "description" to cleanDesc,
                "featured" to featured,
                "updatedAt" to FieldValue.serverTimestamp(),
            )
            // Firestore's update fails when the document does not exist, so this never creates a
            // video.
            db.collection("community_videos").document(videoId).update(updates).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteCommunityVideo(videoId: String): Result<Unit> {
        val path = "community_videos/$videoId"
        return try {
            requireUserId()
            require(VALID_ID_REGEX.matches(videoId)) { "Invalid video ID." }
            db.collection("community_videos").document(videoId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteRosterMember(memberId: String, adminName: String): Result<Unit> {
        val path = "roster_members/$memberId"
        return try {
            val uid = requireUserId()
            require(VALID_ID_REGEX.matches(memberId)) { "Invalid member ID." }
            // A blank name falls back to "Admin"; longer names are cut to 60 characters.
            val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)
            // Runs before the delete, so if it throws, the member is not deleted and the failure
            // is returned.
            seedDefaultsIfEmpty(uid, cleanAdmin, memberId)
            db.collection("roster_members").document(memberId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

}

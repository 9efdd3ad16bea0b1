package com.example.data

import com.example.model.NotificationTopic
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class CommunityRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {

    companion object

    /** Writes the signed-in user's presence to `online_pings/{uid}`; does nothing when nobody is signed in. */
    suspend fun syncOnlinePing(inGame: Boolean): Result<Unit> {
        // A blank uid is handled like no user and returns success.
        val uid = auth.currentUser?.uid?.takeIf { it.isNotBlank() } ?: return Result.success(Unit)
        val path = "online_pings/$uid"
        return try {
            val data = mapOf(
                "uid" to uid,
                "inGame" to inGame,
                "lastSeenAt" to FieldValue.serverTimestamp()
            )
            // set() replaces the whole document, so each ping overwrites the previous one.
            db.collection("online_pings").document(uid).set(data).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteLauncherRelease(): Result<Unit> {
        val path = "launcher_releases/current"
        return try {
            requireUserId()
            db.collection("launcher_releases").document("current").delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    suspend fun sendBroadcastNotification(
        title: String,
        body: String,
        topic: NotificationTopic,
        adminName: String
    ): Result<Unit> {
        // The ref is created outside the try so that ref.path can be used in the error report.
        val ref = db.collection("broadcast_notifications").document()
        return try {
            val uid = requireUserId()
            val t = title.trim()
            val b = body.trim()
            // A blank name becomes "Admin", and any name is cut to 60 characters.
            val n = adminName.trim().ifBlank { "Admin" }.take(60)
            // Lengths are checked after trimming, so " a " counts as 1 character and fails. A
            // failed require is caught below and returned as a failure.
            require(t.length in 2..100) { "عنوان الإشعار يجب أن يكون بين 2 و 100 حرف." }
            require(b.length in 3..400) { "نص الإشعار يجب أن يكون بين 3 و 400 حرف." }
            ref.set(
                mapOf(
                    "title" to t,
                    "body" to b,
                    "topic" to topic.raw,
                    "sentBy" to uid,
                    "sentByName" to n,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, ref.path)
            Result.failure(e)
        }
    }

    suspend fun deleteBroadcastNotification(notifId: String): Result<Unit> {
        val path = "broadcast_notifications/$notifId"
        return try {
            requireUserId()
            require(notifId.isNotBlank()) { "Notification ID missing." }
            db.collection("broadcast_notifications").document(notifId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    /** Returns null for an empty link, otherwise requires an https:// link of 10 to 500 characters. */
    private fun cleanOptionalHttps(raw: String, label: String): String? {
        val v = raw.trim()
        if (v.isEmpty()) return null
        require(v.startsWith("https://") && v.length in 10..500) {
            "رابط $label يجب أن يبدأ بـ https:// ويكون صالحاً."
        }
        return v
    }
}

package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

// This file is an excerpt of the ExtendedHubRepository class. It holds the clan, lobby message
// and safe-write operations. Members used here that are declared in other parts:
//   fun requireUid(): String
//   suspend fun recordAudit(adminName: String, action: String, target: String, details: String)
class ExtendedHubRepository(
    val db: FirebaseFirestore
) {

    suspend fun deleteClan(clanId: String, name: String, isAdmin: Boolean, adminName: String): Result<Unit> {
        return safeWrite("clans/$clanId") {
            requireUid()
            db.collection("clans").document(clanId).delete().await()
            if (isAdmin) recordAudit(adminName, "DELETE_CLAN", name, "تم حذف الكلان")
        }
    }

    suspend fun sendLobbyMessage(
        senderName: String,
        clanTag: String?,
        text: String,
        isAdminBadge: Boolean
    ): Result<Unit> {
        return safeWrite("lobby_messages") {
            val uid = requireUid()
            val trimmed = text.trim()
            // Messages must hold between 1 and 240 characters after trimming.
            require(trimmed.isNotEmpty() && trimmed.length < 241) { "الرسالة فارغة أو طويلة جداً." }
            val message = mutableMapOf<String, Any>(
                "senderUid" to uid,
                "senderName" to senderName.trim().ifBlank { "Survivor" }.take(32),
                "text" to trimmed,
                "isAdminBadge" to isAdminBadge,
                "createdAt" to FieldValue.serverTimestamp()
            )
            if (!clanTag.isNullOrBlank()) {
                message["clanTag"] = clanTag.trim().take(8)
            }
            db.collection("lobby_messages").document().set(message).await()
        }
    }

    suspend fun deleteLobbyMessage(msgId: String): Result<Unit> {
        return safeWrite("lobby_messages/$msgId") {
            requireUid()
            db.collection("lobby_messages").document(msgId).delete().await()
        }
    }

    private suspend fun safeWrite(path: String, write: suspend () -> Unit): Result<Unit> {
        return try {
            write()
            Result.success(Unit)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            handleFirestoreError(exception, OperationType.WRITE, path)
            Result.failure(exception)
        }
    }
}

/*
 * Maps one moderation ban document from Firestore; the document ID fills id, and null timestamps
 * are set by the server on write.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@Keep
@IgnoreExtraProperties
data class ModerationBan(
    @DocumentId
    val id: String = "",
    val targetName: String = "",
    val targetKey: String = "",
    val targetType: String = BanTargetType.USERNAME.raw,
    val reason: String = "",
    val active: Boolean = true,
    val expiresAtMillis: Long? = null,
    val bannedBy: String = "",
    val bannedByName: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null,
)

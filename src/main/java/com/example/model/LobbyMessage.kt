package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown Firestore fields are ignored on read; createdAt stays null until the server sets it.
 */
@IgnoreExtraProperties
@Keep
data class LobbyMessage(
    @DocumentId val id: String = "",
    val senderUid: String = "",
    val senderName: String = "",
    val clanTag: String? = null,
    val text: String = "",
    // Stored as "isAdminBadge", as the writer names it; the getter alone would map it as "adminBadge".
    @get:PropertyName("isAdminBadge")
    val isAdminBadge: Boolean = false,
    @ServerTimestamp val createdAt: Timestamp? = null,
)

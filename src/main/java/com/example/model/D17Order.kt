package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Order placed by a survivor for a shop item, paid via D17.
 */
@Keep
@IgnoreExtraProperties
data class D17Order(
    @DocumentId
    val id: String = "",

    val userId: String = "",
    val survivorName: String = "",
    val itemId: String = "",
    val itemTitle: String = "",
    val amountDinar: Double = 0.0,
    val d17Reference: String = "",
    val senderPhoneHint: String = "",

    val status: String = OrderStatus.PENDING.raw,
    val adminNote: String? = null,

    @ServerTimestamp
    val createdAt: Timestamp? = null,

    @ServerTimestamp
    val updatedAt: Timestamp? = null
)

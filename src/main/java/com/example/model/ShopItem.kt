/*
 * Holds a shop entry mapped from a Firestore document, with a dinar price and a category kept as
 * its raw string that defaults to coins.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Null timestamps are set to server time on write, and stored fields without a property here are
 * skipped on read.
 */
@IgnoreExtraProperties
@Keep
data class ShopItem(
    @DocumentId
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val priceDinar: Double = 0.0,
    val category: String = ShopCategory.COINS.raw,
    val rewardSummary: String = "",
    val d17RecipientPhone: String = "",
    val available: Boolean = true,
    val createdBy: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null,
)

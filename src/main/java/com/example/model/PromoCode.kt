/*
 * Maps a Firestore promo code document: its XP reward, use limit and use count, active flag and
 * optional expiry in milliseconds.
 */
package com.example.model

import androidx.annotation.Keep

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Server time fills createdAt and updatedAt only when a write sends them as null, so re-saving an
 * object that was read keeps both values.
 */
@IgnoreExtraProperties
@Keep
data class PromoCode(
    @DocumentId val id: String = "",
    val code: String = "",
    val rewardLabel: String = "",
    val xpBonus: Int = 100,
    val maxUses: Int = 50,
    val usedCount: Int = 0,
    val active: Boolean = true,
    val expiresAtMillis: Long? = null,
    val createdBy: String = "",
    val createdByName: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
)

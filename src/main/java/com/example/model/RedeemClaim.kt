/*
 * Maps a Firestore record of a user redeeming a code, holding the code, reward label and XP bonus
 * on the claim itself.
 */
package com.example.model

import androidx.annotation.Keep

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Here xpBonus defaults to 0, not to PromoCode's 100.
 */
@IgnoreExtraProperties
@Keep
data class RedeemClaim(
    @DocumentId val id: String = "",
    val codeId: String = "",
    val code: String = "",
    val userId: String = "",
    val survivorName: String = "",
    val rewardLabel: String = "",
    val xpBonus: Int = 0,
    @ServerTimestamp val claimedAt: Timestamp? = null,
)

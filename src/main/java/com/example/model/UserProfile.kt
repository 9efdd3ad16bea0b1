/*
 * Holds a player's Firestore profile, with a callsign, a clan tag, XP and check-in streak
 * counters, all defaulting to empty or zero.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields without a property here are ignored on read.
 */
@IgnoreExtraProperties
@Keep
data class UserProfile(
    @DocumentId val id: String = "",
    val uid: String = "",
    val callsign: String = "",
    val clanTag: String = "",
    val xp: Int = 0,
    val streak: Int = 0,
    val totalCheckIns: Int = 0,
    val lastCheckInDay: String = "",
    @ServerTimestamp
    val updatedAt: Timestamp? = null,
)

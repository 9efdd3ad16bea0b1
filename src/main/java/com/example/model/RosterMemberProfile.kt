package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Firestore document holding the profile of one roster member.
 */
@Keep
@IgnoreExtraProperties
data class RosterMemberProfile(
    @DocumentId val id: String = "",
    val name: String = "",
    val division: String = RosterDivision.DEVELOPER.raw,
    val rankBadge: String = "",
    val roleAr: String = "",
    val callsign: String = "",
    val bio: String? = null,
    val accentKey: String = RosterAccent.CRIMSON.raw,
    val sortOrder: Int = 10,
    // Portrait
    val photoBase64: String? = null,
    val photoUrl: String? = null,
    // Social extras
    val discordTag: String? = null,
    val discordUrl: String? = null,
    val instagramUrl: String? = null,
    val youtubeUrl: String? = null,
    val tiktokUrl: String? = null,
    // Audit
    val updatedBy: String = "",
    val updatedByName: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)

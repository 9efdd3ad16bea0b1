/*
 * Maps one Firestore document holding the about-us bio, optional social and website links, and who
 * last edited it and when.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults on every parameter give Firestore the no-argument constructor it needs to deserialize.
 */
@Keep
@IgnoreExtraProperties
data class AboutUsConfig(
    @DocumentId val id: String = "",
    val bio: String = "",
    val instagramUrl: String? = null,
    val discordUrl: String? = null,
    val youtubeUrl: String? = null,
    val tiktokUrl: String? = null,
    val websiteUrl: String? = null,
    val updatedBy: String = "",
    val updatedByName: String = "",
    @ServerTimestamp val updatedAt: Timestamp? = null,
)

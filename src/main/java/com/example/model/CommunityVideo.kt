/*
 * Maps one community video to a Firestore document: link, platform stored as a raw string,
 * optional description, featured flag and who added it.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
@Keep
data class CommunityVideo(
    @DocumentId val id: String = "",
    val title: String = "",
    val url: String = "",
    val platform: String = VideoPlatform.YOUTUBE.raw,
    val description: String? = null,
    val featured: Boolean = false,
    val addedBy: String = "",
    val addedByName: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)

package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * News / update post.
 */
@Keep
@IgnoreExtraProperties
data class GameUpdate(
    @DocumentId
    val id: String = "",

    val title: String = "",
    val message: String = "",
    val versionTag: String = "v1.0",
    val category: String = UpdateCategory.PATCH.raw,
    val pinned: Boolean = false,

    val authorId: String = "",
    val authorName: String = "",

    @ServerTimestamp
    val createdAt: Timestamp? = null,

    @ServerTimestamp
    val updatedAt: Timestamp? = null
)

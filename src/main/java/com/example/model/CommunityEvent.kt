/*
 * Holds one community event as a Firestore document. Every property has a default, so the mapper
 * can build it with no arguments, and the id property is filled from the document key.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Start and end are plain Long fields that default to 0. The createdAt and updatedAt fields, when
 * null, get server time on write.
 */
@IgnoreExtraProperties
@Keep
data class CommunityEvent(
    @DocumentId
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val reward: String = "",
    val startsAtMillis: Long = 0L,
    val endsAtMillis: Long = 0L,
    val active: Boolean = true,
    val createdBy: String = "",
    val createdByName: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)

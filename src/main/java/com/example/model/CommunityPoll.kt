/*
 * Maps one community poll to and from a Firestore document: question, option texts, open flag,
 * creator and server-set timestamps.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every parameter has a default, which gives the no-argument constructor that Firestore
 * deserialization needs.
 */
@IgnoreExtraProperties
@Keep
data class CommunityPoll(
    @DocumentId val id: String = "",
    val question: String = "",
    val options: List<String> = emptyList(),
    val open: Boolean = true,
    val createdBy: String = "",
    val createdByName: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)

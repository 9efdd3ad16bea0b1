/*
 * Maps a Firestore vote document that ties a user to one option index of a poll.
 */
package com.example.model

import androidx.annotation.Keep

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * A document that lacks optionIndex reads as index 0.
 */
@IgnoreExtraProperties
@Keep
data class PollVote(
    @DocumentId val id: String = "",
    val pollId: String = "",
    val userId: String = "",
    val optionIndex: Int = 0,
    @ServerTimestamp val votedAt: Timestamp? = null,
)

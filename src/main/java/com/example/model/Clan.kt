/*
 * Holds one clan as a Firestore document. Every property has a default, so the mapper can build it
 * with no arguments, and the id property is filled from the document key on read.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are skipped on read. Keep stops the shrinker from stripping the properties
 * that reflection mapping needs. Null timestamps are set to server time on write.
 */
@IgnoreExtraProperties
@Keep
data class Clan(
    @DocumentId
    val id: String = "",
    val name: String = "",
    val tag: String = "",
    val description: String = "",
    val leaderUid: String = "",
    val leaderName: String = "",
    val memberCount: Int = 1,
    val recruiting: Boolean = true,
    val verified: Boolean = false,
    val discordUrl: String? = null,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)

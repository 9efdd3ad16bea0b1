/*
 * Maps one player presence document from Firestore, with id taken from the document ID.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Writing lastSeenAt as null lets the server stamp its own time; fields stored in the document but
 * not declared here are ignored.
 */
@Keep
@IgnoreExtraProperties
data class PlayerPresence(
    @DocumentId
    val id: String = "",
    val uid: String = "",
    val survivorName: String = "",
    val room: String = "",
    val baseName: String = "",
    val inGame: Boolean = false,
    @ServerTimestamp
    val lastSeenAt: Timestamp? = null
)

/*
 * Maps one control command, a force reconnect by default, to Firestore: raw scope string, optional
 * target username, reason, issuer and server-set issue time.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * id is filled from the document ID on read.
 */
@IgnoreExtraProperties
@Keep
data class ControlCommand(
    @DocumentId val id: String = "",
    val action: String = "force_reconnect",
    val scope: String = ReconnectScope.ALL.raw,
    val targetUsername: String? = null,
    val reason: String = "",
    val issuedBy: String = "",
    val issuedByName: String = "",
    @ServerTimestamp val issuedAt: Timestamp? = null
)

/*
 * Maps a Firestore warning document, storing severity as WarningSeverity's raw string rather than
 * the enum.
 */
package com.example.model

import androidx.annotation.Keep

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every field has a default, which gives Firestore a no-argument constructor; a null createdAt is
 * set to server time on write.
 */
@IgnoreExtraProperties
@Keep
data class PlayerWarning(
    @DocumentId val id: String = "",
    val targetName: String = "",
    val targetKey: String = "",
    val reason: String = "",
    val severity: String = WarningSeverity.WARN.raw,
    val issuedBy: String = "",
    val issuedByName: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
)

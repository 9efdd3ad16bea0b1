/*
 * Maps one player report document from Firestore, taking id from the document ID.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Null timestamps are filled by the server on write; category and status store raw enum strings,
 * defaulting to cheater and open.
 */
@Keep
@IgnoreExtraProperties
data class PlayerReport(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val reporterName: String = "",
    val category: String = ReportCategory.CHEATER.raw,
    val targetName: String? = null,
    val description: String = "",
    val status: String = ReportStatus.OPEN.raw,
    val adminNote: String? = null,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)

/*
 * Maps one Firestore admin entry: the account uid, its email and a server-stamped time it was
 * added.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * id is filled from the document ID on read and is not stored as a field.
 */
@Keep
@IgnoreExtraProperties
data class AdminUser(
    @DocumentId val id: String = "",
    val uid: String = "",
    val email: String = "",
    @ServerTimestamp val addedAt: Timestamp? = null,
)

/*
 * Records a staff role assignment read from Firestore, with its role held as a raw string that
 * defaults to helper.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * A null updatedAt is set to server time on write.
 */
@IgnoreExtraProperties
@Keep
data class StaffAccountRecord(
    @DocumentId
    val id: String = "",
    val username: String = "",
    val usernameKey: String = "",
    val role: String = StaffRole.HELPER.raw,
    val note: String? = null,
    val assignedBy: String = "",
    val assignedByName: String = "",
    @ServerTimestamp
    val updatedAt: Timestamp? = null,
)

/*
 * Maps a Firestore record of a broadcast notification: title, body, topic, sender and a
 * server-stamped creation time.
 */
package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * A null createdAt on write is replaced by the server's time, and topic defaults to
 * NotificationTopic.UPDATE.raw.
 */
@Keep
@IgnoreExtraProperties
data class BroadcastNotification(
    @DocumentId val id: String = "",
    val title: String = "",
    val body: String = "",
    val topic: String = NotificationTopic.UPDATE.raw,
    val sentBy: String = "",
    val sentByName: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
)

/*
 * Turns each Firestore query snapshot into a list of broadcast notifications, newest first and
 * capped at twenty, and forwards it to the wrapped collector.
 */
package com.example.data

import com.example.model.BroadcastNotification
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class BroadcastNotificationsCollector(
    private val downstream: FlowCollector<List<BroadcastNotification>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives pending server timestamps a local value; a null createdAt sorts last as
        // epoch.
        val items = value.toObjects(BroadcastNotification::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            .sortedByDescending { it.createdAt ?: Timestamp(0, 0) }
            .take(20)
        downstream.emit(items)
    }
}

/*
 * Counts the documents in each query snapshot whose lastSeenAt lies within the last activeWindowMs
 * milliseconds and emits that count.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class OnlinePingCountCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Int>,
    private val activeWindowMs: Long,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // The cutoff is recomputed only when a snapshot arrives; for example, a window of 60000 at
        // time 1000000 gives a cutoff of 940000.
        val cutoff = System.currentTimeMillis() - activeWindowMs
        val active = value.documents.count { doc ->
            val ts = doc.getTimestamp("lastSeenAt", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                ?.toDate()?.time ?: 0L
            ts >= cutoff
        }
        downstream.emit(active)
    }
}

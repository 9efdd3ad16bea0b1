/*
 * Converts each Firestore query snapshot into AuditLog objects and forwards them downstream as one
 * sorted, truncated list per snapshot.
 */
package com.example.data

import com.example.model.AuditLog
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class AuditLogsMapCollector(
    private val downstream: FlowCollector<List<AuditLog>>
) : FlowCollector<QuerySnapshot> {

    /**
     * Sorting runs before take, so the cap keeps the newest; a null createdAt counts as
     * Timestamp(0, 0) and sinks to the end.
     */
    override suspend fun emit(value: QuerySnapshot) {
        // Newest first, capped at the 50 most recent entries
        downstream.emit(
            value.toObjects(AuditLog::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedByDescending { it.createdAt ?: Timestamp(0, 0) }
                .take(50)
        )
    }
}

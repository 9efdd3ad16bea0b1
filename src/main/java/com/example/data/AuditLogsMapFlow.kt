/*
 * Adapts a flow of query snapshots into a flow of AuditLog lists.
 */
package com.example.data

import com.example.model.AuditLog
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AuditLogsMapFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<AuditLog>> {

    override suspend fun collect(collector: FlowCollector<List<AuditLog>>) {
        // Each collect wraps the caller's collector and collects source anew, so every snapshot
        // yields exactly one list.
        source.collect(AuditLogsMapCollector(collector))
    }
}

/*
 * Casts each upstream value to a QuerySnapshot, maps it to PlayerReport objects and emits them
 * downstream sorted newest-first.
 */
package com.example.data

import com.example.model.PlayerReport
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms Firestore [QuerySnapshot] emissions into a sorted report list.
 */
class ReportsMappedCollector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val snapshot = value as QuerySnapshot
        // ESTIMATE gives pending server timestamps a local estimate rather than null, so reports
        // not yet synced still sort by time.
        collector.emit(
            snapshot.toObjects(PlayerReport::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedWith(ReportNewestFirst()),
        )
    }
}

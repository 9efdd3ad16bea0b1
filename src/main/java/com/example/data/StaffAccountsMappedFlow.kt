package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms Firestore [QuerySnapshot] emissions into a sorted [StaffAccountRecord]
 * list.
 */
class StaffAccountsMappedFlow(private val source: Flow<Any?>) : Flow<Any?> {
    /**
     * Each collect call wraps its own downstream collector, so mapping and sorting repeat per
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(StaffAccountsMappedCollector(collector))
    }
}

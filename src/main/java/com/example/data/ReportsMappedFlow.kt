package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms Firestore [QuerySnapshot] emissions into a sorted report list.
 */
class ReportsMappedFlow(private val source: Flow<Any?>) : Flow<Any?> {
    /**
     * Each collect call wraps its own downstream collector, so the mapping runs once per
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(ReportsMappedCollector(collector))
    }
}

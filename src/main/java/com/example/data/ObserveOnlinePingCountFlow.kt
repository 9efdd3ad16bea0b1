/*
 * Turns a flow of query snapshots into a flow of Ints by collecting upstream through an
 * OnlinePingCountCollector built with activeWindowMs.
 */
package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveOnlinePingCountFlow(
    private val upstream: Flow<QuerySnapshot>,
    private val activeWindowMs: Long
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect call starts a new upstream collection.
        upstream.collect(OnlinePingCountCollector(collector, activeWindowMs))
    }
}

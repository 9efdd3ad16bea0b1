/*
 * Adapts query snapshots into CommunityEvent lists through an EventsMapCollector.
 */
package com.example.data

import com.example.model.CommunityEvent
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EventsMapFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<CommunityEvent>> {

    override suspend fun collect(collector: FlowCollector<List<CommunityEvent>>) {
        // A fresh EventsMapCollector per collect call keeps separate collections independent.
        source.collect(EventsMapCollector(collector))
    }
}

/*
 * Maps each query snapshot to CommunityEvent objects and emits them ordered by an
 * EventsStartComparator wrapping an EventsActiveComparator.
 */
package com.example.data

import com.example.model.CommunityEvent
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class EventsMapCollector(
    private val downstream: FlowCollector<List<CommunityEvent>>
) : FlowCollector<QuerySnapshot> {

    /**
     * ESTIMATE fills pending server timestamps with a local estimate instead of null; the whole
     * list is re-sorted on every snapshot.
     */
    override suspend fun emit(value: QuerySnapshot) {
        // Active first, then earliest start.
        downstream.emit(
            value.toObjects(CommunityEvent::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedWith(EventsStartComparator(EventsActiveComparator()))
        )
    }
}

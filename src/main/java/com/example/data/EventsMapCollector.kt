package com.example.data

import com.example.model.CommunityEvent
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class EventsMapCollector(
    private val downstream: FlowCollector<List<CommunityEvent>>
) : FlowCollector<QuerySnapshot> {

    override suspend fun emit(value: QuerySnapshot) {
        // Featured first, then earliest start; because this order is ascending, a null startTime
        // counts as epoch and sorts first in its group.
        downstream.emit(
            value.toObjects(CommunityEvent::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedWith(
                    compareByDescending<CommunityEvent> { it.isFeatured }
                        .thenBy { it.startTime ?: Timestamp(0, 0) }
                )
        )
    }
}

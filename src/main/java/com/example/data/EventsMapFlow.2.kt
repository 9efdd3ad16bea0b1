package com.example.data

import com.example.model.CommunityEvent
import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EventsMapFlow(private val flow: Flow<QuerySnapshot>) : Flow<List<CommunityEvent>> {
    override suspend fun collect(collector: FlowCollector<List<CommunityEvent>>) {
        // Each upstream snapshot goes through EventsMapCollector, which maps it to events.
        flow.collect(EventsMapCollector(collector))
    }
}

/*
 * Maps each poll query snapshot to CommunityPoll objects, filling pending server timestamps with
 * estimates, and emits a newly sorted list.
 */
package com.example.data

import com.example.model.CommunityPoll
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlin.collections.sortedWith

class ObservePollsCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val query = value as QuerySnapshot
        val list = query.toObjects(CommunityPoll::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // Open polls first, then newest first
        val sorted = list.sortedWith(ObservePollsCreatedAtComparator(ObservePollsOpenComparator()))
        // Emits a new sorted copy, so the snapshot's own order is not kept.
        downstream.emit(sorted)
    }
}

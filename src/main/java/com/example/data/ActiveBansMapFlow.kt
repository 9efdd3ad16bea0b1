/*
 * Maps each query snapshot from the upstream flow to its ModerationBan objects, emitting one list
 * per snapshot.
 */
package com.example.data

import com.example.model.ModerationBan
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveBansMapFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<ModerationBan>> {
    override suspend fun collect(collector: FlowCollector<List<ModerationBan>>) {
        upstream.collect { querySnapshot ->
            val bans = querySnapshot.toObjects(ModerationBan::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            // Each emission is the whole current result set, empty when the query matches nothing,
            // so collectors replace rather than merge.
            collector.emit(bans)
        }
    }
}

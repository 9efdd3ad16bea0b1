/*
 * Maps each query snapshot to a list of bans, sorts it and emits it downstream;
 * ModerationBansMappedFlow creates one per collection.
 */
package com.example.data

import com.example.model.ModerationBan
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ModerationBansCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<ModerationBan>>,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Active bans first, then the most recently updated.
        downstream.emit(
            value.toObjects(ModerationBan::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedWith(
                    ModerationBanThenByUpdatedAtComparator(ModerationBanActiveComparator()),
                ),
        )
    }
}

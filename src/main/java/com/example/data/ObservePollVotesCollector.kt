/*
 * Converts each Firestore query snapshot into PromoCode-like typed objects, here PollVote, in
 * snapshot order, filling pending server timestamps with local estimates instead of null; a
 * non-snapshot value fails the cast.
 */
package com.example.data

import com.example.model.PollVote
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObservePollVotesCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val q = value as QuerySnapshot
        downstream.emit(q.toObjects(PollVote::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE))
    }
}

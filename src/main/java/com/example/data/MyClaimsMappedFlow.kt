/*
 * Turns each Firestore query snapshot from the upstream flow into a list of RedeemClaim rows
 * sorted newest first by claimedAt, emitting one full list per snapshot.
 */
package com.example.data

import com.example.model.RedeemClaim
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Typed claim rows sorted newest-first by claim time. */
class MyClaimsMappedFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<RedeemClaim>> {
    override suspend fun collect(collector: FlowCollector<List<RedeemClaim>>) {
        upstream.collect { snap ->
            val rows = snap.toObjects(
                RedeemClaim::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            )
            // A null claimedAt sorts as epoch zero, so such claims go last; ESTIMATE above keeps
            // pending server-written times from reading as null.
            val sorted = rows.sortedByDescending { r ->
                r.claimedAt ?: com.google.firebase.Timestamp(0, 0)
            }
            collector.emit(sorted)
        }
    }
}

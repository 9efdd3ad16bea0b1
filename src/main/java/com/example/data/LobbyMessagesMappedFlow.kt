/*
 * Turns each Firestore query snapshot from the upstream flow into a list of LobbyMessage rows,
 * newest first and capped at 40, emitting one list per snapshot.
 */
package com.example.data

import com.example.model.LobbyMessage
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the newest 40 lobby messages, sorted by creation time descending. */
class LobbyMessagesMappedFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<LobbyMessage>> {
    override suspend fun collect(collector: FlowCollector<List<LobbyMessage>>) {
        upstream.collect { snap ->
            val rows = snap.toObjects(
                LobbyMessage::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            )
            // ESTIMATE gives pending server timestamps a local guess; a createdAt still null sorts
            // as epoch zero and lands last, and take(40) runs after sorting so the newest are
            // kept.
            val sorted = rows.sortedByDescending { msg ->
                msg.createdAt ?: com.google.firebase.Timestamp(0, 0)
            }.take(40)
            collector.emit(sorted)
        }
    }
}

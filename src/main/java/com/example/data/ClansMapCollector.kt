/*
 * Turns each query snapshot into a list of Clan objects and forwards it downstream once per
 * snapshot.
 */
package com.example.data

import com.example.model.Clan
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ClansMapCollector(
    private val downstream: FlowCollector<List<Clan>>
) : FlowCollector<QuerySnapshot> {

    override suspend fun emit(value: QuerySnapshot) {
        // Descending on verified, ties broken by larger memberCount, then later createdAt;
        // ESTIMATE gives pending server timestamps a local estimate, and a null createdAt compares
        // as Timestamp(0, 0), so it comes last within a tie.
        downstream.emit(
            value.toObjects(Clan::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedWith(
                    compareByDescending<Clan> { it.verified }
                        .thenByDescending { it.memberCount }
                        .thenByDescending { it.createdAt ?: Timestamp(0, 0) }
                )
        )
    }
}

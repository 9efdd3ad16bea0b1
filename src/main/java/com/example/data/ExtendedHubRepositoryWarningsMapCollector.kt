/*
 * Turns each Firestore query snapshot into a list of PlayerWarning objects, sorted newest first,
 * and emits that list downstream.
 */
package com.example.data

import com.example.model.PlayerWarning
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ExtendedHubRepositoryWarningsMapCollector(
    private val collector: FlowCollector<List<PlayerWarning>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives server timestamps that are still pending a local estimate instead of
        // null, so fresh warnings sort sensibly.
        val raw = value.toObjects(PlayerWarning::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        val sorted = raw.sortedWith(ExtendedHubRepositoryWarningsComparator())
        collector.emit(sorted)
    }
}

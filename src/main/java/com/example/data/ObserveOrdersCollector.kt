/*
 * Turns each query snapshot into a list of D17Order objects sorted newest first, and passes that
 * list to the downstream collector.
 */
package com.example.data

import com.example.model.D17Order
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveOrdersCollector(
    private val downstream: FlowCollector<List<D17Order>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives pending server timestamps a local estimate instead of null, so new orders
        // sort by it rather than as the epoch.
        downstream.emit(
            value.toObjects(D17Order::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedWith(CreatedAtDescending())
        )
    }
}

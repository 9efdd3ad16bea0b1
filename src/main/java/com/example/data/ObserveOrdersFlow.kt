/*
 * Cold flow of sorted order lists; each collect starts a new upstream collection and sends every
 * snapshot through ObserveOrdersCollector.
 */
package com.example.data

import com.example.model.D17Order
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveOrdersFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<D17Order>> {
    override suspend fun collect(collector: FlowCollector<List<D17Order>>) {
        upstream.collect(ObserveOrdersCollector(collector))
    }
}

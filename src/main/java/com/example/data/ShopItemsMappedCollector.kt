package com.example.data

import com.example.model.ShopItem
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects shop [QuerySnapshot] values, maps them to [ShopItem], sorts by newest first,
 * and forwards the sorted list to the downstream collector.
 */
class ShopItemsMappedCollector(
    private val downstream: FlowCollector<List<ShopItem>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE substitutes a local estimate for pending server timestamps, so freshly written
        // items get a createdAt rather than null.
        val items = value.toObjects(
            ShopItem::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        downstream.emit(items.sortedWith(ShopItemCreatedAtComparator()))
    }
}

package com.example.data

import com.example.model.ShopItem
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a Firestore query [Flow] and maps each snapshot to shop items sorted
 * newest-first by [ShopItem.createdAt].
 */
class ShopItemsMappedFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<ShopItem>> {
    /**
     * Every collection gets a new collector wrapping that collection's own downstream collector.
     */
    override suspend fun collect(collector: FlowCollector<List<ShopItem>>) {
        source.collect(ShopItemsMappedCollector(collector))
    }
}

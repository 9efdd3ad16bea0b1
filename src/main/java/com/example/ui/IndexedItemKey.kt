package com.example.ui

import com.example.model.LobbyMessage

// Item key for itemsIndexed: passes each index and its item to [key].
class IndexedItemKey(
    val key: (Int, LobbyMessage) -> Any,
    val items: List<LobbyMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Indexes the list directly, so index must lie within its bounds.
        return key(index, items[index])
    }
}

package com.example.ui

import com.example.model.LobbyMessage

// Default content type for itemsIndexed: reads the item and reports no type.
class IndexedItemContentType(val items: List<LobbyMessage>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item throws for an out-of-range index; the type is always null.
        items[index]
        return null
    }
}

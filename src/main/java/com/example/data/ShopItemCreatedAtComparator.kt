package com.example.data

import com.example.model.ShopItem
import com.google.firebase.Timestamp

class ShopItemCreatedAtComparator : Comparator<ShopItem> {
    // Descending by creation time; items without a timestamp sort last.
    override fun compare(a: ShopItem, b: ShopItem): Int {
        // Reading b into timeA and a into timeB reverses the natural order.
        val timeA = b.createdAt ?: Timestamp(0, 0)
        val timeB = a.createdAt ?: Timestamp(0, 0)
        return timeA.compareTo(timeB)
    }
}

package com.example.data

import com.example.model.D17Order
import com.google.firebase.Timestamp

// Newest first; a missing createdAt counts as the epoch.
class CreatedAtDescending : Comparator<D17Order> {
    override fun compare(a: D17Order, b: D17Order): Int {
        val bt = b.createdAt ?: Timestamp(0, 0)
        val at = a.createdAt ?: Timestamp(0, 0)
        // Comparing b to a gives descending order, so orders without createdAt sort last.
        return bt.compareTo(at)
    }
}

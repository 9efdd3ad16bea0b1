/*
 * Sorts events by their active value in descending order, because passing b before a reverses the
 * natural order.
 */
package com.example.data

import com.example.model.CommunityEvent

import kotlin.comparisons.compareValues

class EventsActiveComparator() : Comparator<CommunityEvent> {
    override fun compare(a: CommunityEvent, b: CommunityEvent): Int {
        return compareValues(b.active, a.active)
    }
}

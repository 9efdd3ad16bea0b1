/*
 * Adds a tiebreak to another event comparator. The previous comparator decides first, and only
 * events it calls equal are then ordered by earliest start time.
 */
package com.example.data

import com.example.model.CommunityEvent

import kotlin.comparisons.compareValues

class EventsStartComparator(private val previous: Comparator<CommunityEvent>) : Comparator<CommunityEvent> {
    override fun compare(a: CommunityEvent, b: CommunityEvent): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        return compareValues(a.startsAtMillis, b.startsAtMillis)
    }
}

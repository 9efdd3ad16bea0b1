/*
 * Defers to the wrapped comparator and breaks its ties by createdAt, newest first.
 */
package com.example.data

import com.example.model.CommunityPoll
import com.google.firebase.Timestamp

class ObservePollsCreatedAtComparator(private val previous: Comparator<CommunityPoll>) : Comparator<CommunityPoll> {
    override fun compare(a: CommunityPoll, b: CommunityPoll): Int {
        val r1 = previous.compare(a, b)
        if (r1 != 0) return r1
        // A null createdAt counts as time zero, so that poll sorts after any poll created later.
        val bCreated = b.createdAt ?: Timestamp(0, 0)
        val aCreated = a.createdAt ?: Timestamp(0, 0)
        return compareValues(bCreated, aCreated)
    }
}

package com.example.data

import com.example.model.PlayerWarning
import com.google.firebase.Timestamp
import kotlin.comparisons.compareValues

// Newest warnings first; a missing timestamp counts as the epoch.
internal class ExtendedHubRepositoryWarningsComparator : Comparator<PlayerWarning> {
    /**
     * Passing b before a makes the order descending; sortedWith is stable, so ties keep query
     * order.
     */
    override fun compare(a: PlayerWarning, b: PlayerWarning): Int =
        compareValues(b.createdAt ?: Timestamp(0, 0), a.createdAt ?: Timestamp(0, 0))
}

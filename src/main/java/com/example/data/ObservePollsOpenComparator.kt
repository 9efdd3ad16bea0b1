/*
 * Orders polls by open value descending, because the arguments are passed as b before a.
 */
package com.example.data

import com.example.model.CommunityPoll

class ObservePollsOpenComparator : Comparator<CommunityPoll> {
    override fun compare(a: CommunityPoll, b: CommunityPoll): Int {
        return kotlin.comparisons.compareValues(b.open, a.open)
    }
}

/*
 * Wraps another roster comparator; only when it reports a tie are the two members ordered by
 * sortOrder.
 */
package com.example.data

import com.example.model.RosterMemberProfile

class SortOrderTieBreaker(private val previous: Comparator<RosterMemberProfile>):Comparator<RosterMemberProfile>{
    override fun compare(a: RosterMemberProfile, b: RosterMemberProfile): Int= previous.compare(a,b).takeIf { it!=0 }?: compareValues(a.sortOrder, b.sortOrder)
}

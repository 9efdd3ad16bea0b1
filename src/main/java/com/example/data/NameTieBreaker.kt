/*
 * Wraps another roster comparator; only when it reports a tie does a case-insensitive comparison
 * of member names decide.
 */
package com.example.data

import com.example.model.RosterMemberProfile

class NameTieBreaker(private val previous: Comparator<RosterMemberProfile>):Comparator<RosterMemberProfile>{
    override fun compare(a: RosterMemberProfile, b: RosterMemberProfile): Int= previous.compare(a,b).takeIf { it!=0 }?: compareValues(a.name.lowercase(), b.name.lowercase())
}

/*
 * Orders roster members by the order value of the division that each raw division string resolves
 * to.
 */
package com.example.data

import com.example.model.RosterDivision
import com.example.model.RosterMemberProfile

class RosterDivisionComparator : Comparator<RosterMemberProfile> {
    override fun compare(a: RosterMemberProfile, b: RosterMemberProfile): Int=
        compareValues(RosterDivision.fromRaw(a.division).order, RosterDivision.fromRaw(b.division).order)
}

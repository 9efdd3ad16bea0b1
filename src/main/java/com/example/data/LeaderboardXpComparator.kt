/*
 * Orders profiles by XP, highest first, because swapping a and b reverses the ascending
 * compareValues order.
 */
package com.example.data

import com.example.model.UserProfile

import kotlin.comparisons.compareValues

class LeaderboardXpComparator() : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        return compareValues(b.xp, a.xp)
    }
}

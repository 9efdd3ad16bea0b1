/*
 * Adds a tiebreak to another profile comparator. Profiles that the previous comparator calls equal
 * are then ordered by streak, highest first.
 */
package com.example.data

import com.example.model.UserProfile

import kotlin.comparisons.compareValues

class LeaderboardStreakComparator(private val previous: Comparator<UserProfile>) : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // For example, if a.streak is 5 and b.streak is 3, compareValues(3, 5) is negative, so a
        // sorts first.
        return compareValues(b.streak, a.streak)
    }
}

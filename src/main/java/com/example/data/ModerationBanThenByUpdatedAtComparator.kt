/*
 * Adds a tie-break to another ban comparator, ordering bans the previous comparator sees as equal
 * by newest updatedAt first.
 */
package com.example.data

import com.example.model.ModerationBan
import com.google.firebase.Timestamp
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ModerationBanThenByUpdatedAtComparator(
    private val previous: Comparator<ModerationBan>,
) : Comparator<ModerationBan> {
    override fun compare(a: ModerationBan, b: ModerationBan): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        // A missing updatedAt counts as epoch zero, so those bans land last among ties.
        return compareValues(b.updatedAt ?: Timestamp(0, 0), a.updatedAt ?: Timestamp(0, 0))
    }
}

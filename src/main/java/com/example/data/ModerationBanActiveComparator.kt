/*
 * Orders moderation bans with active ones first; swapping the arguments makes true sort before
 * false.
 */
package com.example.data

import com.example.model.ModerationBan
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ModerationBanActiveComparator : Comparator<ModerationBan> {
    override fun compare(a: ModerationBan, b: ModerationBan): Int = compareValues(b.active, a.active)
}

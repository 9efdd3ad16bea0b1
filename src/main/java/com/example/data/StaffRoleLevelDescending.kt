package com.example.data

import com.example.model.StaffAccountRecord
import com.example.model.StaffRole

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Sort staff accounts by role level descending (highest roles first).
 */
class StaffRoleLevelDescending : Comparator<StaffAccountRecord> {
    /**
     * b is compared before a for descending order; raw roles that fromRaw maps to one level tie
     * here.
     */
    override fun compare(a: StaffAccountRecord, b: StaffAccountRecord): Int =
        compareValues(
            StaffRole.fromRaw(b.role).level,
            StaffRole.fromRaw(a.role).level,
        )
}

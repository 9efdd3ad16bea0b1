/*
 * Wraps another staff comparator and falls back to comparing usernames only when the wrapped
 * comparator reports a tie.
 */
package com.example.data

import com.example.model.StaffAccountRecord

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

/**
 * Tie-break staff sort groups alphabetically by username (case-insensitive).
 */
class UsernameTieBreaker(private val primary: Comparator<StaffAccountRecord>) : Comparator<StaffAccountRecord> {
    /**
     * Lowercasing with Locale.ROOT ignores the device locale, so "alice" precedes "Bob", which a
     * raw string compare would reverse.
     */
    override fun compare(a: StaffAccountRecord, b: StaffAccountRecord): Int =
        primary.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.username.lowercase(Locale.ROOT), b.username.lowercase(Locale.ROOT))
}

package com.example.data

import com.example.model.PromoCode
import com.google.firebase.Timestamp

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Sort promo codes newest-first by their `createdAt` server timestamp.
 */
class PromoCodeNewestFirst : Comparator<PromoCode> {
    /**
     * Arguments are swapped for descending order; a null createdAt counts as epoch zero, so it
     * sorts last.
     */
    override fun compare(a: PromoCode, b: PromoCode): Int =
        compareValues(
            b.createdAt ?: Timestamp(0, 0),
            a.createdAt ?: Timestamp(0, 0),
        )
}

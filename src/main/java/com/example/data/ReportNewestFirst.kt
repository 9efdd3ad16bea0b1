/*
 * Orders player reports newest-first by swapping the arguments, so b's createdAt is compared
 * against a's.
 */
package com.example.data

import com.example.model.PlayerReport
import com.google.firebase.Timestamp

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Sort reports newest-first by their `createdAt` server timestamp.
 */
class ReportNewestFirst : Comparator<PlayerReport> {
    /**
     * A null createdAt becomes the epoch, placing undated reports after later-dated ones.
     */
    override fun compare(a: PlayerReport, b: PlayerReport): Int =
        compareValues(
            b.createdAt ?: Timestamp(0, 0),
            a.createdAt ?: Timestamp(0, 0),
        )
}

package com.example.ui

/**
 * Describes one hanging drip. xFraction is a fraction of the header width, the Dp fields are in
 * dp, and phase is an offset in radians added to the shared wave.
 * Immutable per-drip values; data class supplies structural equality and copy().
 */
data class BloodDripSpec(
    val xFraction: Float,
    val widthDp: Float,
    val baseLenDp: Float,
    val stretchDp: Float,
    val phase: Float,
    val hasFallingDrop: Boolean
)

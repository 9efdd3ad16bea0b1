package com.example.ui

/**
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

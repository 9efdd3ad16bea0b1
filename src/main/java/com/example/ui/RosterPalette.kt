package com.example.ui

import androidx.compose.ui.graphics.Color

/**
 * Holds a primary and secondary color plus separate top and bottom background colors.
 */
data class RosterPalette(
    val primary: Color,
    val secondary: Color,
    val topBg: Color,
    val bottomBg: Color
)

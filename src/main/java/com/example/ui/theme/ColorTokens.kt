package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * This has the same RGB as BloodRed. Alpha 0x55 is 85 of 255, about 33% opacity.
 */
object ColorTokens {
    /** Translucent blood red for subtle outlines. */
    val SubtleBorder = Color(0x55EF4444)
}

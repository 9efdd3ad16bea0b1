/*
 * Builds one fixed Material 3 dark colour scheme from the palette and applies it, with the shared
 * Typography, around the given content. No light scheme is offered.
 */
package com.example.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed keep darkColorScheme defaults. Each on* colour is drawn over its matching role,
 * for example BoneWhite text on the BloodRed primary.
 */
private val ZombieDarkColorScheme: ColorScheme = darkColorScheme(
    primary = BloodRed,
    onPrimary = BoneWhite,
    primaryContainer = CrimsonBorder,
    onPrimaryContainer = BoneWhite,

    secondary = BloodRedBright,
    onSecondary = ObsidianVoid,
    secondaryContainer = CrimsonSurfaceElevated,
    onSecondaryContainer = BoneWhite,

    tertiary = SurvivorGreen,
    onTertiary = ObsidianVoid,

    background = ObsidianVoid,
    onBackground = BoneWhite,

    surface = BloodMoonDark,
    onSurface = BoneWhite,
    surfaceVariant = CrimsonSurface,
    onSurfaceVariant = MutedRose,

    error = BloodRedBright,
    onError = ObsidianVoid,

    outline = CrimsonBorder,
    outlineVariant = ColorTokens.SubtleBorder,
)

/** Forced dark theme. */
@Composable
fun Zombie4KillTheme(
    content: @Composable () -> Unit,
) {
    // Content is passed straight through, so children read these values from
    // MaterialTheme.colorScheme and MaterialTheme.typography.
    MaterialTheme(
        colorScheme = ZombieDarkColorScheme,
        typography = Typography,
        content = content,
    )
}

/*
 * Declares top-level Compose colour constants in the 0xAARRGGBB form. The first group feeds
 * ZombieDarkColorScheme in Theme.kt, and the later groups are gradient stops for blood, panel and
 * shop tile fills.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// High-contrast zombie-horror palette.
val ObsidianVoid = Color(0xFF050000)
val BloodMoonDark = Color(0xFF150404)
val CrimsonSurface = Color(0xFF1C0606)
val CrimsonSurfaceElevated = Color(0xFF280A0A)
val CrimsonBorder = Color(0xFF942A2A)
/**
 * Each value here has an alpha byte of FF, so every colour is fully opaque.
 */
val BloodRed = Color(0xFFEF4444)
val BloodRedBright = Color(0xFFFCA5A5)
val BoneWhite = Color(0xFFFFE4E4)
val MutedRose = Color(0xFFC9A0A0)
val SurvivorGreen = Color(0xFF4ADE80)
val WarningAmber = Color(0xFFFBBF24)
val HaloWhite = Color(0xFFFFF7F2)

/** Blood gradient stops. */
val BloodPool = Color(0xFF3A0306)
val BloodDeep = Color(0xFF6E070D)
val BloodFresh = Color(0xFFB91C1C)
val BloodHighlight = Color(0xFFFFB4B4)

/** Panel and shop tile gradient stops. */
val PanelTop = Color(0xFF160507)
val PanelBottom = Color(0xFF070203)
val TileShopTop = Color(0xFF0B1F13)
val TileShopBottom = Color(0xFF080D0A)

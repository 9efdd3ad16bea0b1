package com.example.ui

import androidx.compose.ui.graphics.Color
import com.example.model.RosterAccent
import com.example.ui.theme.BloodRed
import com.example.ui.theme.BloodRedBright
import com.example.ui.theme.PanelTop
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.TileShopTop
import com.example.ui.theme.WarningAmber

/**
 * Holds a primary and secondary color plus separate top and bottom background colors.
 */
data class RosterPalette(
    val primary: Color,
    val secondary: Color,
    val topBg: Color,
    val bottomBg: Color
)

/**
 * The card palette for a roster member's stored accent key (a [RosterAccent] raw value); an
 * unknown key gets the crimson palette, the stored default.
 */
fun rosterPaletteFor(accentKey: String): RosterPalette =
    when (RosterAccent.fromRaw(accentKey)) {
        RosterAccent.AMBER -> RosterPalette(WarningAmber, BloodRedBright, Color(0xFF2A1A06), PanelTop)
        RosterAccent.CRIMSON -> RosterPalette(BloodRed, BloodRedBright, Color(0xFF2A070B), PanelTop)
        RosterAccent.GREEN -> RosterPalette(SurvivorGreen, WarningAmber, TileShopTop, PanelTop)
        RosterAccent.CYAN -> RosterPalette(Color(0xFF38BDF8), SurvivorGreen, Color(0xFF061A24), PanelTop)
        RosterAccent.PURPLE -> RosterPalette(Color(0xFFA78BFA), Color(0xFFE1306C), Color(0xFF170A26), PanelTop)
    }

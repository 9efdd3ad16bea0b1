package com.example.model

/**
 * Severity of a staff warning to a player, stored by its raw value in player_warnings.severity.
 */
enum class WarningSeverity(val raw: String, val labelAr: String) {
    WARN("warn", "تحذير"),
}

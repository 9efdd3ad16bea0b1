package com.example.model

/**
 * Roster section of a team member; order sorts the sections, leaders first. An unknown raw value
 * reads as DEVELOPER, the stored default.
 */
enum class RosterDivision(
    val raw: String,
    val order: Int,
    val badgeEmoji: String,
    val titleEn: String,
) {
    LEADER("leader", 1, "👑", "LEADERS"),
    DEVELOPER("developer", 2, "💻", "DEVELOPERS"),
    STAFF("staff", 3, "🛡️", "STAFF"),
    VIP("vip", 4, "⭐", "VIP");

    companion object {
        fun fromRaw(raw: String): RosterDivision =
            entries.firstOrNull { it.raw == raw } ?: DEVELOPER
    }
}

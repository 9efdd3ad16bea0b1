package com.example.model

/**
 * Card colour of a roster member, stored by its raw value in roster_members.accentKey. An unknown
 * raw value reads as CRIMSON.
 */
enum class RosterAccent(val raw: String) {
    AMBER("amber"),
    CRIMSON("crimson"),
    GREEN("green"),
    CYAN("cyan"),
    PURPLE("purple");

    companion object {
        fun fromRaw(raw: String): RosterAccent =
            entries.firstOrNull { it.raw == raw } ?: CRIMSON
    }
}

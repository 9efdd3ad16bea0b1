package com.example.model

/**
 * Card colour of a roster member, stored by its raw value in roster_members.accentKey.
 */
enum class RosterAccent(val raw: String) {
    AMBER("amber"),
    CRIMSON("crimson"),
    GREEN("green"),
    CYAN("cyan"),
    PURPLE("purple"),
}

package com.example.model

/**
 * Who a control command reaches: everyone, players in the game, players in the launcher, or one
 * named player. An unknown raw value reads as ALL, the stored default.
 */
enum class ReconnectScope(val raw: String, val labelAr: String) {
    ALL("all", "الجميع"),
    GAME("game", "داخل اللعبة"),
    LAUNCHER("launcher", "في اللانشر"),
    PLAYER("player", "لاعب محدد");

    companion object {
        fun fromRaw(raw: String): ReconnectScope = entries.firstOrNull { it.raw == raw } ?: ALL
    }
}

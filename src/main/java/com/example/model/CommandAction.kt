package com.example.model

/**
 * Action of a control command. An unknown raw value reads as FORCE_RECONNECT, the stored default.
 */
enum class CommandAction(val raw: String) {
    KICK("kick"),
    FORCE_RECONNECT("force_reconnect");

    companion object {
        fun fromRaw(raw: String): CommandAction =
            entries.firstOrNull { it.raw == raw } ?: FORCE_RECONNECT
    }
}

/*
 * Turns a raw JSON launch string into a LaunchPayload, or null when the text is blank, longer than
 * 8192 characters, not valid JSON, or lacks a user or token after trimming; other fields are
 * trimmed and fall back to fixed defaults.
 */
package com.example.model

import org.json.JSONObject

/**
 * savedAtMillis is never read from JSON, so each parsed payload gets its construction time.
 */
data class LaunchPayload(
    val token: String,
    val username: String,
    val baseName: String,
    val baseColor: String,
    val playerClass: String,
    val startingWeapon: String,
    val room: String,
    val deviceId: String,
    val savedAtMillis: Long = System.currentTimeMillis()
) {
    companion object {
        fun fromJson(rawJson: String): LaunchPayload? {
            if (rawJson.isBlank() || rawJson.length > 8192) return null
            // Any exception thrown by JSONObject while parsing becomes null through getOrNull.
            return runCatching {
                val json = JSONObject(rawJson)
                val username = json.optString("zdb_user", "").trim()
                val token = json.optString("zdb_token", "").trim()
                // Because runCatching is inline, this return exits fromJson directly with null.
                if (username.isEmpty() || token.isEmpty()) return null
                LaunchPayload(
                    token = token,
                    username = username,
                    baseName = json.optString("zdb_base", "").trim(),
                    baseColor = json.optString("zdb_color", "#22c55e").trim(),
                    playerClass = json.optString("zdb_class", "soldier").trim(),
                    startingWeapon = json.optString("zdb_weapon", "shotgun").trim(),
                    room = json.optString("zdb_room", "ZOMBIE_1").trim(),
                    deviceId = json.optString("__zQ9d", "").trim()
                )
            }.getOrNull()
        }
    }
}

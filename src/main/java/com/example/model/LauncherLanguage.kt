package com.example.model

/**
 * Launcher UI language; code is what the preferences store and the page receives. A missing or
 * unknown code reads as AR.
 */
enum class LauncherLanguage(val code: String, val label: String) {
    AR("ar", "العربية"),
    EN("en", "English"),
    FR("fr", "Français");

    companion object {
        fun fromCode(code: String?): LauncherLanguage =
            entries.firstOrNull { it.code == code } ?: AR
    }
}

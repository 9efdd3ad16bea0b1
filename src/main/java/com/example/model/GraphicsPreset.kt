package com.example.model

/**
 * Graphics preset handed to the game page with its frame-rate cap; key is what the preferences
 * store. A missing or unknown key reads as BALANCED.
 */
enum class GraphicsPreset(
    val key: String,
    val fpsCap: Int,
    val labelAr: String,
    val summaryAr: String,
) {
    ZERO_LAG("zero_lag", 30, "Zero-Lag (30 FPS)", "حد 30 FPS: للأجهزة المتوسطة أو عند انخفاض البطارية."),
    BALANCED("balanced", 60, "متوازن (60 FPS)", "حد 60 FPS: توازن بين السلاسة واستهلاك البطارية.");

    companion object {
        fun fromKey(key: String?): GraphicsPreset =
            entries.firstOrNull { it.key == key } ?: BALANCED
    }
}

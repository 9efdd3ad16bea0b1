package com.example.model

/**
 * What a player report is about: a cheater or a bug. An unknown raw value reads as CHEATER, the
 * stored default.
 */
enum class ReportCategory(val raw: String, val labelAr: String) {
    CHEATER("cheater", "غشاش"),
    BUG("bug", "خطأ في اللعبة");

    companion object {
        fun fromRaw(raw: String): ReportCategory = entries.firstOrNull { it.raw == raw } ?: CHEATER
    }
}

package com.example.model

/**
 * Review status of a player report. An unknown raw value reads as OPEN, the stored default.
 */
enum class ReportStatus(val raw: String, val labelAr: String) {
    OPEN("open", "مفتوح"),
    INVESTIGATING("investigating", "قيد المراجعة"),
    RESOLVED("resolved", "تم الحل"),
    DISMISSED("dismissed", "مرفوض");

    companion object {
        fun fromRaw(raw: String): ReportStatus = entries.firstOrNull { it.raw == raw } ?: OPEN
    }
}

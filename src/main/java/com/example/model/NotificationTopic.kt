package com.example.model

/**
 * Topic of a broadcast notification; it picks the hub tab the notice opens. An unknown raw value
 * reads as UPDATE, the stored default.
 */
enum class NotificationTopic(val raw: String, val labelAr: String) {
    UPDATE("update", "التحديثات"),
    SHOP("shop", "متجر D17");

    companion object {
        fun fromRaw(raw: String): NotificationTopic =
            entries.firstOrNull { it.raw == raw } ?: UPDATE
    }
}

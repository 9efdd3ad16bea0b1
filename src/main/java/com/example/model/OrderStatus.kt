package com.example.model

/**
 * Status of a D17 order, stored by its raw value in d17_orders.status. An unknown raw value reads
 * as PENDING, like a document without a status.
 */
enum class OrderStatus(val raw: String) {
    PENDING("pending"),
    APPROVED("approved"),
    REJECTED("rejected"),
    CANCELLED("cancelled");

    companion object {
        fun fromRaw(raw: String): OrderStatus = entries.firstOrNull { it.raw == raw } ?: PENDING
    }
}

/*
 * Holds sales order counts and revenue totals, and derives the approved share of orders.
 */
package com.example.model

data class SalesAnalytics(
    val totalOrders: Int = 0,
    val approvedCount: Int = 0,
    val pendingCount: Int = 0,
    val rejectedCount: Int = 0,
    val approvedRevenueTnd: Double = 0.0,
    val pendingRevenueTnd: Double = 0.0,
    val topItemTitle: String? = null,
    val topItemCount: Int = 0
) {
    /**
     * Truncates rather than rounds, so 2 approved of 3 gives 66; a zero total returns 0 instead of
     * dividing.
     */
    val conversionPercent: Int
        get() = if (totalOrders <= 0) 0 else ((approvedCount * 100.0) / totalOrders).toInt()
}

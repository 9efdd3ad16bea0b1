/*
 * Reduces orders to sales totals and maps XP to a rank code with an Arabic title; both functions
 * are pure and share no state.
 */
package com.example.model

/** Compute aggregated analytics from a list of orders (in-memory). */
fun computeSalesAnalytics(orders: List<D17Order>): SalesAnalytics {
    // An empty list yields all-zero counts and a null top item.
    if (orders.isEmpty()) return SalesAnalytics(0, 0, 0, 0, 0.0, 0.0, null, 0)

    var approved = 0
    var pending = 0
    var rejected = 0
    var approvedRev = 0.0
    var pendingRev = 0.0
    val itemCount = mutableMapOf<String, Int>()

    for (o in orders) {
        when (OrderStatus.fromRaw(o.status)) {
            OrderStatus.APPROVED -> {
                approved++
                approvedRev += o.amountDinar
                // Only approved orders feed the top-item tally, keyed by title, so distinct items
                // that share a title are merged.
                itemCount[o.itemTitle] = (itemCount[o.itemTitle] ?: 0) + 1
            }
            OrderStatus.PENDING -> {
                pending++
                pendingRev += o.amountDinar
            }
            // Cancelled orders are counted together with rejected ones.
            OrderStatus.REJECTED, OrderStatus.CANCELLED -> rejected++
        }
    }

    // On a tie the first title inserted wins, since mutableMapOf keeps insertion order.
    val top = itemCount.maxByOrNull { it.value }

    return SalesAnalytics(
        totalOrders = orders.size,
        approvedCount = approved,
        pendingCount = pending,
        rejectedCount = rejected,
        approvedRevenueTnd = approvedRev,
        pendingRevenueTnd = pendingRev,
        topItemTitle = top?.key,
        topItemCount = top?.value ?: 0
    )
}

/** Compute rank & rank title from XP. */
fun computeSurvivorRank(xp: Int): Pair<String, String> = when {
    // Thresholds are checked from highest down, so xp 1200 stops at SLAYER and negative xp falls
    // through to ROOKIE.
    xp >= 5000 -> "LEGEND" to "أسطورة البقاء"
    xp >= 2500 -> "COMMANDER" to "قائد ميداني"
    xp >= 1200 -> "SLAYER" to "صياد الزومبي"
    xp >= 500 -> "VETERAN" to "ناجٍ محترف"
    xp >= 150 -> "SCOUT" to "مستكشف"
    else -> "ROOKIE" to "ناجٍ جديد"
}

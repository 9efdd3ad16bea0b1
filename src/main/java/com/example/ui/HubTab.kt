package com.example.ui

/**
 * The community hub's tabs, in the order the hub shows them. ORDERS and ADMIN are opened only by
 * roles that may see them.
 */
enum class HubTab {
    UPDATES,
    ARENA,
    SOCIAL,
    SHOP,
    ORDERS,
    TOOLS,
    ROSTER,
    ABOUT,
    ADMIN
}

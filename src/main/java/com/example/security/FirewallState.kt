package com.example.security

/**
 * Immutable snapshot of the local firewall and anti-DDoS state.
 */
data class FirewallState(
    val firewallEnabled: Boolean = true,
    val antiDdosEnabled: Boolean = true,
    val strictDomainLock: Boolean = false,
    val inspectedRequests: Int = 0,
    val blockedRequests: Int = 0,
    val rateLimitedCount: Int = 0,
    val isUnderThrottle: Boolean = false,
    val recentEvents: List<FirewallEvent> = emptyList()
)

/*
 * One logged block: its HH:mm:ss time, target, reason and rate-limit flag.
 */
package com.example.security

data class FirewallEvent(
    val timestamp: String,
    val target: String,
    val reason: String,
    val isRateLimit: Boolean
)

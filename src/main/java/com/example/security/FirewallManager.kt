/*
 * Decides whether a navigation, a subresource load or a repeated user action may proceed, and
 * publishes counters and recent blocks through a StateFlow. With the firewall on, each check
 * applies scheme, tracker-host and strict-domain rules. With anti-DDoS on, it then applies
 * sliding-window rate limits kept as deques of millisecond timestamps. All deque work and block
 * logging happen under one lock, while the flags come from a state snapshot read beforehand.
 */
package com.example.security

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FirewallManager(
    initialFirewallEnabled: Boolean,
    initialAntiDdosEnabled: Boolean,
    initialStrictDomainLock: Boolean
) {
    /**
     * Guards the deques, the shared SimpleDateFormat (which is not thread-safe) and the
     * block-logging state updates.
     */
    private val lock = Any()
    private val _state = MutableStateFlow(
        FirewallState(initialFirewallEnabled, initialAntiDdosEnabled, initialStrictDomainLock)
    )
    val state: StateFlow<FirewallState> = _state.asStateFlow()

    /**
     * The windows work as follows: global allows 240 subresources per 2 s, api allows 10
     * app.example api.php calls per 10 s, and nav allows 8 navigations per 4 s.
     */
    private val globalTimestamps = ArrayDeque<Long>()
    private val apiTimestamps = ArrayDeque<Long>()
    private val navTimestamps = ArrayDeque<Long>()
    /**
     * Keys are host+path for subresources (90 per 2 s) and "manual:" plus the action name (4 per 5
     * s).
     */
    private val endpointCounts = HashMap<String, ArrayDeque<Long>>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    fun setFirewallEnabled(enabled: Boolean) {
        _state.update { it.copy(firewallEnabled = enabled, isUnderThrottle = false) }
    }

    /**
     * Toggling either way empties every window, manual-action keys included.
     */
    fun setAntiDdosEnabled(enabled: Boolean) {
        synchronized(lock) {
            globalTimestamps.clear()
            apiTimestamps.clear()
            navTimestamps.clear()
            endpointCounts.clear()
        }
        _state.update { it.copy(antiDdosEnabled = enabled, isUnderThrottle = false) }
    }

    fun setStrictDomainLock(enabled: Boolean) {
        _state.update { it.copy(strictDomainLock = enabled) }
    }

    fun clearLogs() {
        _state.update { it.copy(recentEvents = emptyList(), isUnderThrottle = false) }
    }

    fun evaluateNavigation(uri: Uri): FirewallAction {
        val current = _state.value
        // A missing scheme becomes "", which is not https, so a scheme-less URI is blocked
        // whenever the firewall is on.
        val scheme = uri.scheme?.lowercase() ?: ""
        val host = uri.host?.lowercase() ?: ""
        val now = System.currentTimeMillis()

        synchronized(lock) {
            if (current.firewallEnabled) {
                if (scheme != "https") {
                    recordBlockedLocked(uri.toString(), "Blocked insecure scheme: $scheme", isRateLimit = false)
                    return FirewallAction.BLOCK
                }
                // Matches the listed host or any subdomain: ads.doubleclick.net matches, but
                // notdoubleclick.net does not because the dot is required.
                val isBlockedTracker = BLOCKED_TRACKER_HOSTS.any { host == it || host.endsWith(".$it") }
                if (isBlockedTracker) {
                    recordBlockedLocked(host, "Blocked tracker domain", isRateLimit = false)
                    return FirewallAction.BLOCK
                }
            }

            if (current.antiDdosEnabled) {
                pruneWindow(navTimestamps, now, 4_000L)
                // Blocked attempts add no stamp, so once the eight stamps age past 4 s, navigation
                // passes again.
                if (navTimestamps.size >= 8) {
                    recordBlockedLocked(host.ifBlank { uri.toString() }, "Anti-DDoS: Redirect flood throttled", isRateLimit = true)
                    return FirewallAction.BLOCK
                }
                navTimestamps.addLast(now)
            }
            // Passing counts one inspected request and clears the throttle flag; blocks are
            // counted in recordBlockedLocked instead.
            _state.update { it.copy(inspectedRequests = it.inspectedRequests + 1, isUnderThrottle = false) }
        }

        // The app's own host opens in place even under strict lock; any other host is either
        // blocked or returned as OPEN_EXTERNAL.
        if (host == "app.example") {
            return FirewallAction.ALLOW
        }

        if (current.firewallEnabled && current.strictDomainLock) {
            synchronized(lock) {
                // The block counts it as inspected, and the pass above already did.
                _state.update { it.copy(inspectedRequests = it.inspectedRequests - 1) }
                recordBlockedLocked(host, "Strict domain lock blocked external navigation", isRateLimit = false)
            }
            return FirewallAction.BLOCK
        }

        return FirewallAction.OPEN_EXTERNAL
    }

    fun evaluateSubresource(uri: Uri): FirewallAction {
        val current = _state.value
        val scheme = uri.scheme?.lowercase() ?: ""
        if (scheme in INTERNAL_ALLOWED_SCHEMES) {
            return FirewallAction.ALLOW
        }
        val host = uri.host?.lowercase() ?: ""
        val path = uri.path?.lowercase() ?: ""
        val now = System.currentTimeMillis()

        synchronized(lock) {
            if (current.firewallEnabled) {
                if (scheme != "https") {
                    recordBlockedLocked(uri.toString(), "Blocked non-HTTPS subresource ($scheme)", isRateLimit = false)
                    return FirewallAction.BLOCK
                }
                // Under strict lock, every subresource from another host is blocked, not just
                // navigations.
                if (current.strictDomainLock && host != "app.example") {
                    recordBlockedLocked(host, "Strict domain lock blocked host", isRateLimit = false)
                    return FirewallAction.BLOCK
                }
                val isBlockedTracker = BLOCKED_TRACKER_HOSTS.any { host == it || host.endsWith(".$it") }
                if (isBlockedTracker) {
                    recordBlockedLocked(host, "Blocked analytics/tracker host", isRateLimit = false)
                    return FirewallAction.BLOCK
                }
            }

            if (current.antiDdosEnabled) {
                // The API window comes first; a call blocked here never stamps the global or
                // endpoint windows.
                if (host == "app.example" && path.contains("api.php")) {
                    pruneWindow(apiTimestamps, now, 10_000L)
                    if (apiTimestamps.size >= 10) {
                        recordBlockedLocked("$host$path", "Anti-DDoS: API rate limit exceeded", isRateLimit = true)
                        return FirewallAction.BLOCK
                    }
                    apiTimestamps.addLast(now)
                }

                pruneWindow(globalTimestamps, now, 2_000L)
                // Every subresource reaching this point stamps the global window whatever its
                // host. The 241st within 2 s is blocked, and that block also means no endpoint
                // stamp is added.
                if (globalTimestamps.size >= 240) {
                    recordBlockedLocked(host, "Anti-DDoS: Global burst threshold exceeded", isRateLimit = true)
                    return FirewallAction.BLOCK
                }
                globalTimestamps.addLast(now)

                val endpointKey = "$host$path"
                val deque = endpointCounts.getOrPut(endpointKey) { ArrayDeque() }
                pruneWindow(deque, now, 2_000L)
                if (deque.size >= 90) {
                    recordBlockedLocked(endpointKey, "Anti-DDoS: Endpoint flood blocked", isRateLimit = true)
                    return FirewallAction.BLOCK
                }
                deque.addLast(now)
                
                // Drop endpoints with empty queues once the map grows large
                if (endpointCounts.size > 128) {
                    // Each queue is pruned first, with the longest window (the manual actions' 5 s),
                    // so keys with no live timestamps go. Manual-action keys share this map.
                    endpointCounts.entries.removeIf { pruneWindow(it.value, now, 5_000L); it.value.isEmpty() }
                }
            }
            _state.update { it.copy(inspectedRequests = it.inspectedRequests + 1, isUnderThrottle = false) }
            return FirewallAction.ALLOW
        }
    }

    /**
     * The fifth call for an action within 5 s returns false. With anti-DDoS off, the method
     * returns true and records nothing, and allowed calls never touch inspectedRequests.
     */
    fun allowManualAction(actionName: String): Boolean {
        val current = _state.value
        if (!current.antiDdosEnabled) return true
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val key = "manual:$actionName"
            val deque = endpointCounts.getOrPut(key) { ArrayDeque() }
            pruneWindow(deque, now, 5_000L)
            if (deque.size >= 4) {
                recordBlockedLocked(actionName, "Anti-DDoS: Rapid repeat throttled", isRateLimit = true)
                return false
            }
            deque.addLast(now)
            return true
        }
    }

    /**
     * Removes stamps strictly older than the window from the front. With now at 10000 and a 4000
     * ms window, a stamp at 6000 stays and one at 5999 goes.
     */
    private fun pruneWindow(queue: ArrayDeque<Long>, now: Long, windowMs: Long) {
        while (queue.isNotEmpty() && now - queue.first() > windowMs) {
            queue.removeFirst()
        }
    }

    /**
     * Callers must hold lock. A block counts as both inspected and blocked, the target is cut to
     * 80 characters, the newest event goes first and only 30 are kept. Once a rate-limit block
     * sets isUnderThrottle, it stays true until an allowed request, a toggle or clearLogs resets
     * it.
     */
    private fun recordBlockedLocked(target: String, reason: String, isRateLimit: Boolean) {
        val event = FirewallEvent(
            timestamp = timeFormat.format(Date()),
            target = target.take(80),
            reason = reason,
            isRateLimit = isRateLimit
        )
        _state.update { st ->
            st.copy(
                inspectedRequests = st.inspectedRequests + 1,
                blockedRequests = st.blockedRequests + 1,
                isUnderThrottle = st.isUnderThrottle || isRateLimit,
                rateLimitedCount = st.rateLimitedCount + if (isRateLimit) 1 else 0,
                recentEvents = (listOf(event) + st.recentEvents).take(30)
            )
        }
    }

    companion object {
        /**
         * Subresources with these schemes return ALLOW before any rule or count.
         */
        private val INTERNAL_ALLOWED_SCHEMES = setOf("data", "blob", "about", "javascript")

        val BLOCKED_TRACKER_HOSTS = setOf(
            "doubleclick.net",
            "googlesyndication.com",
            "google-analytics.com",
            "googletagmanager.com",
            "facebook.net",
            "connect.facebook.net",
            "adservice.google.com"
        )
    }
}

/*
 * Checks FirewallManager's verdicts on page navigations, subresource loads and manual actions,
 * with its three switches: firewall, anti-DDoS and strict domain lock. Each evaluate call returns
 * ALLOW, BLOCK or OPEN_EXTERNAL and updates the manager's state flow. The tests read back its
 * counters and its event list, whose first entry is the latest block. The rate-limit tests rely on
 * calls made in quick succession falling into one window.
 */
package com.example.security

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirewallManagerTest {
    /**
     * Firewall and anti-DDoS default to on and the domain lock to off, so each test overrides only
     * the switch it examines.
     */
    private fun manager(firewall: Boolean = true, antiDdos: Boolean = true, strict: Boolean = false) =
        FirewallManager(firewall, antiDdos, strict)

    @Test
    fun navigationAllowsThePageOriginAndRefusesInsecureOrTrackerHosts() {
        val fw = manager()
        // The page origin is app.example. Same-host https is allowed and another https host goes
        // to the external browser. Plain http is blocked, even on the page's own host.
        assertEquals(FirewallAction.ALLOW, fw.evaluateNavigation(Uri.parse("https://app.example/index.html")))
        assertEquals(FirewallAction.OPEN_EXTERNAL, fw.evaluateNavigation(Uri.parse("https://other.example/x")))
        assertEquals(FirewallAction.BLOCK, fw.evaluateNavigation(Uri.parse("http://app.example/index.html")))
        assertEquals(FirewallAction.BLOCK, fw.evaluateNavigation(Uri.parse("https://ads.doubleclick.net/x")))
        // A host that only ends with the same letters is not the tracker.
        assertEquals(FirewallAction.OPEN_EXTERNAL, fw.evaluateNavigation(Uri.parse("https://notdoubleclick.net/x")))
        // Only the http page and the tracker count as blocked, hence 2; the OPEN_EXTERNAL results
        // do not add to the count.
        assertEquals(2, fw.state.value.blockedRequests)
        assertEquals("Blocked tracker domain", fw.state.value.recentEvents.first().reason)
    }

    @Test
    fun strictDomainLockBlocksOtherHostsOnlyWithTheFirewallOn() {
        assertEquals(FirewallAction.BLOCK, manager(strict = true).evaluateNavigation(Uri.parse("https://other.example/")))
        assertEquals(FirewallAction.BLOCK, manager(strict = true).evaluateSubresource(Uri.parse("https://cdn.example/a.js")))
        // With the firewall off, neither the lock nor the http rule applies, so even an http link
        // to another host is only opened externally.
        assertEquals(FirewallAction.OPEN_EXTERNAL, manager(firewall = false, strict = true).evaluateNavigation(Uri.parse("http://other.example/")))
    }

    @Test
    fun subresourcesSkipInternalSchemesAndRefuseInsecureAndTrackers() {
        val fw = manager()
        // A data: URI is allowed before any inspection, so the inspected counter stays at zero.
        assertEquals(FirewallAction.ALLOW, fw.evaluateSubresource(Uri.parse("data:text/plain,hi")))
        assertEquals(0, fw.state.value.inspectedRequests)
        assertEquals(FirewallAction.ALLOW, fw.evaluateSubresource(Uri.parse("https://cdn.example/a.js")))
        assertEquals(FirewallAction.BLOCK, fw.evaluateSubresource(Uri.parse("http://cdn.example/a.js")))
        assertEquals(FirewallAction.BLOCK, fw.evaluateSubresource(Uri.parse("https://www.google-analytics.com/a.js")))
        // With the firewall off, a plain http subresource passes.
        assertEquals(FirewallAction.ALLOW, manager(firewall = false).evaluateSubresource(Uri.parse("http://cdn.example/a.js")))
    }

    @Test
    fun apiCallsAreRateLimitedWhileAntiDdosIsOn() {
        val fw = manager()
        val api = Uri.parse("https://app.example/api/api.php?a=1")
        // Ten API calls pass and the eleventh is blocked, so the limit is ten per window. With
        // anti-DDoS off, twenty calls all pass.
        repeat(10) { assertEquals(FirewallAction.ALLOW, fw.evaluateSubresource(api)) }
        assertEquals(FirewallAction.BLOCK, fw.evaluateSubresource(api))
        assertTrue(fw.state.value.isUnderThrottle)
        assertEquals(1, fw.state.value.rateLimitedCount)
        val off = manager(antiDdos = false)
        repeat(20) { assertEquals(FirewallAction.ALLOW, off.evaluateSubresource(api)) }
    }

    @Test
    fun navigationFloodIsThrottled() {
        val fw = manager()
        // Eight navigations pass, their results ignored, and the ninth is refused as a redirect
        // flood.
        repeat(8) { fw.evaluateNavigation(Uri.parse("https://app.example/p$it")) }
        assertEquals(FirewallAction.BLOCK, fw.evaluateNavigation(Uri.parse("https://app.example/next")))
        assertEquals("Anti-DDoS: Redirect flood throttled", fw.state.value.recentEvents.first().reason)
    }

    @Test
    fun manualActionsAreThrottledFourPerWindowOnlyWithAntiDdos() {
        val fw = manager()
        // Four calls per action name pass in one window and the fifth is refused.
        repeat(4) { assertTrue(fw.allowManualAction("reload")) }
        assertFalse(fw.allowManualAction("reload"))
        // Each action has its own window.
        assertTrue(fw.allowManualAction("clear_cache"))
        // Turning anti-DDoS off lifts the throttle, and turning it on again starts from empty windows.
        fw.setAntiDdosEnabled(false)
        repeat(10) { assertTrue(fw.allowManualAction("reload")) }
        fw.setAntiDdosEnabled(true)
        assertTrue(fw.allowManualAction("reload"))
        fw.clearLogs()
        assertTrue(fw.state.value.recentEvents.isEmpty())
    }
}

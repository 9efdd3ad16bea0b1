/*
 * Exposes methods that page JavaScript calls through a WebView JavaScript interface, and maps each
 * one to a callback given at construction. WebView invokes these on a background thread, so every
 * method posts its callback to the main looper, and control returns to JavaScript before the
 * callback runs.
 */
package com.example.webview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.example.model.LaunchPayload

class Z4KBridge(
    private val onPayloadSaved: (LaunchPayload) -> Unit,
    private val onPlayOnline: () -> Unit,
    private val onPlayOffline: (String) -> Unit,
    private val onReturnToLauncher: () -> Unit,
    private val onOpenHub: (String) -> Unit,
    private val onOpenFirewall: () -> Unit,
    private val onOpenControls: () -> Unit,
    private val onOpenUpdateDialog: () -> Unit,
    private val onToggleNotifications: () -> Unit,
    private val onRefreshStatus: () -> Unit,
    private val onClearCache: () -> Unit,
    private val onOpenAccountSignIn: () -> Unit,
    private val onOpenAdminKeygen: () -> Unit,
) {
    /**
     * This handler is bound to the main looper, so the posted callbacks run on the UI thread in
     * the order they were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun saveLaunchPayload(payloadJson: String?) {
        if (payloadJson == null) return
        // Null input, or JSON that fromJson rejects with null, is dropped, and onPayloadSaved
        // never runs.
        val parsed = LaunchPayload.fromJson(payloadJson) ?: return
        mainHandler.post { onPayloadSaved(parsed) }
    }

    @JavascriptInterface
    fun playOnline() {
        mainHandler.post { onPlayOnline() }
    }

    @JavascriptInterface
    fun playOffline(survivorName: String?) {
        // Null becomes an empty string, and input is trimmed and capped at 24 characters, so "
        // Rook " becomes "Rook".
        val cleanName = survivorName?.trim().orEmpty().take(24)
        mainHandler.post { onPlayOffline(cleanName) }
    }

    @JavascriptInterface
    fun returnToLauncher() {
        mainHandler.post { onReturnToLauncher() }
    }

    /** Open a hub tab by name. */
    @JavascriptInterface
    fun openHub(tab: String?) {
        // Trimming and lowercasing make " Admin " match "admin", and null arrives as an empty
        // string.
        val cleanTab = tab?.trim().orEmpty().lowercase()
        mainHandler.post { onOpenHub(cleanTab) }
    }

    /** Same as openHub("admin"). */
    @JavascriptInterface
    fun openAdmin() {
        mainHandler.post { onOpenHub("admin") }
    }

    @JavascriptInterface
    fun openAccountSignIn() {
        mainHandler.post { onOpenAccountSignIn() }
    }

    @JavascriptInterface
    fun openAdminKeygen() {
        mainHandler.post { onOpenAdminKeygen() }
    }

    @JavascriptInterface
    fun openFirewall() {
        mainHandler.post { onOpenFirewall() }
    }

    @JavascriptInterface
    fun openControls() {
        mainHandler.post { onOpenControls() }
    }

    @JavascriptInterface
    fun openUpdateDialog() {
        mainHandler.post { onOpenUpdateDialog() }
    }

    @JavascriptInterface
    fun toggleNotifications() {
        mainHandler.post { onToggleNotifications() }
    }

    @JavascriptInterface
    fun refreshStatus() {
        mainHandler.post { onRefreshStatus() }
    }

    @JavascriptInterface
    fun clearCacheAndReload() {
        mainHandler.post { onClearCache() }
    }
}

package com.example.security

/**
 * What the WebView does with a navigation or subresource that FirewallManager evaluated.
 */
enum class FirewallAction {
    BLOCK,
    ALLOW,
    OPEN_EXTERNAL
}

/*
 * Holds a fixed set of bundled asset file names: scripts, a web manifest and a service worker
 * script.
 */
package com.example.webview

/**
 * Membership checks match exact, case-sensitive file names.
 */
object WebConfig {

    /** File names that are bundled with the app. */
    val BUNDLED_GRAPHICS_FILES = setOf(
        "z4k-clothes-ghost.js",
        "z4k-gfx-cache.js",
        "z4k-gfx-upgrade.js",
        "z4k-hd-graphics.js",
        "z4k-ios-compat.js",
        "z4k-physics.js",
        "z4k-pro-base.js",
        "z4k-pro-ux-v5.js",
        "z4k-pro-v3.js",
        "z4k-realism.js",
        "z4k-sas-overhaul.js",
        "manifest.webmanifest",
        "sw.js",
    )
}

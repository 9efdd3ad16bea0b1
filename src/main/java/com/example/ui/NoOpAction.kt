/*
 * Shared completion callback that does nothing, passed where a callback is required.
 */
package com.example.ui

object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}

/*
 * Binds a clan to the verified-toggle callback, forwarding it when invoked without arguments.
 */
package com.example.ui

import com.example.model.Clan

internal class OnToggleClanVerified(
    private val onToggleClanVerified: (Clan) -> (Unit),
    private val clan: Clan,
) : () -> Unit {
    override fun invoke() {
        onToggleClanVerified(clan)
    }
}

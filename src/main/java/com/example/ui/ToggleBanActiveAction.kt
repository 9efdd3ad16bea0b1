package com.example.ui

import com.example.model.ModerationBan

/**
 * Captures one ban so that a parameterless click handler can toggle that ban.
 */
class ToggleBanActiveAction(
    val onToggleBanActive: (ModerationBan) -> Unit,
    val ban: ModerationBan
) : () -> Unit {
    override fun invoke() {
        onToggleBanActive(ban)
    }
}

/*
 * Binds one player, so a no-argument action calls onIssueKick with PLAYER scope and the player's
 * survivorName.
 */
package com.example.ui

import com.example.model.PlayerPresence
import com.example.model.ReconnectScope

class IssueKickAction(
    val onIssueKick: (ReconnectScope, String, String) -> Unit,
    val player: PlayerPresence
) : () -> Unit {
    override fun invoke() {
        // The message is a fixed Arabic string, so every kick sent through this action carries the
        // same text.
        onIssueKick(
            ReconnectScope.PLAYER,
            player.survivorName,
            "تم طردك بواسطة المشرف"
        )
    }
}

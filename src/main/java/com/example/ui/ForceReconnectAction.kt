/*
 * Binds one player, so a no-argument action asks onIssueForceReconnect for a reconnect aimed at
 * that player.
 */
package com.example.ui

import com.example.model.PlayerPresence
import com.example.model.ReconnectScope

class ForceReconnectAction(
    val onIssueForceReconnect: (ReconnectScope, String, String) -> Unit,
    val player: PlayerPresence
) : () -> Unit {
    override fun invoke() {
        // PLAYER scope is paired with this player's survivorName, and the third argument is fixed
        // Arabic text.
        onIssueForceReconnect(
            ReconnectScope.PLAYER,
            player.survivorName,
            "إعادة اتصال سريعة من المشرف"
        )
    }
}

/*
 * Turns one player's row into a no-argument action that asks onBanTarget to ban that player by
 * username.
 */
package com.example.ui

import com.example.model.BanTargetType
import com.example.model.PlayerPresence

class BanTargetAction(
    val onBanTarget: (String, BanTargetType, String, () -> Unit) -> Unit,
    val player: PlayerPresence
) : () -> Unit {
    override fun invoke() {
        // The reason is fixed Arabic text, and NoOpAction is passed as the callback, so the
        // callback does nothing here.
        onBanTarget(
            player.survivorName,
            BanTargetType.USERNAME,
            "حظر سريع من لوحة المشرف",
            NoOpAction
        )
    }
}

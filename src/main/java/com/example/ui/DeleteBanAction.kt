/*
 * Binds one ban, so a no-argument action deletes it through onDeleteBan by its id.
 */
package com.example.ui

import com.example.model.ModerationBan

class DeleteBanAction(
    val onDeleteBan: (String) -> Unit,
    val ban: ModerationBan
) : () -> Unit {
    override fun invoke() {
        onDeleteBan(ban.id)
    }
}

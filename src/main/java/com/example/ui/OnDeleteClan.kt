/*
 * Binds a clan to the delete callback as a no-argument function.
 */
package com.example.ui

import com.example.model.Clan

internal class OnDeleteClan(
    private val onDeleteClan: (Clan) -> (Unit),
    private val clan: Clan,
) : () -> Unit {
    override fun invoke() {
        onDeleteClan(clan)
    }
}

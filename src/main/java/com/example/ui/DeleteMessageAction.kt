package com.example.ui

import com.example.model.LobbyMessage

// Click handler that deletes the given lobby message by its id.
class DeleteMessageAction(
    val onDeleteLobbyMessage: (String) -> Unit,
    val msg: LobbyMessage
) : () -> Unit {
    override fun invoke() {
        // Only the id reaches the callback, never the whole message.
        onDeleteLobbyMessage(msg.id)
    }
}

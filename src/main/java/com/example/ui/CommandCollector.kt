/*
 * Acts on the newest remote control command. Blank, already handled, stale, self-issued and
 * out-of-scope commands are dropped. An accepted command's id is saved to prefs. A kick clears the
 * saved session, sends the web view to login and marks the player offline. Any other command shows
 * a reconnect notice, refreshes server status and sends a reload or return-to-login web command.
 */
package com.example.ui

import androidx.lifecycle.viewModelScope
import com.example.model.CommandAction
import com.example.model.ControlCommand
import com.example.model.ReconnectScope
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommandCollector(private val viewModel: LauncherViewModel) : FlowCollector<List<ControlCommand>> {
    override suspend fun emit(value: List<ControlCommand>) {
        val newest = value.firstOrNull() ?: return
        // Only the first list element is examined. Its id is stored at the handled step below, so
        // a re-emitted command is skipped.
        if (newest.id.isBlank() || newest.id == viewModel.prefs.lastHandledCommandId) return

        // Ignore commands issued more than 15 seconds before this session started.
        val issuedMs = newest.issuedAt?.toDate()?.time ?: 0L
        if (issuedMs < (viewModel.sessionStartedAtMs - 15_000L)) return

        val action = CommandAction.fromRaw(newest.action)
        val scope = ReconnectScope.fromRaw(newest.scope)
        val currentUid = Firebase.auth.currentUser?.uid
        val isLoggedGame = viewModel._uiState.value.isInGame
        val activeUsername = viewModel._uiState.value.savedSession?.username

        // Ignore kicks issued by the current user unless they are player-scoped
        if (action == CommandAction.KICK && scope != ReconnectScope.PLAYER) {
            val selfUid = currentUid
            // A blank or absent uid never matches, so kicks are kept when nobody is signed in.
            if (!selfUid.isNullOrBlank() && newest.issuedBy == selfUid) return
        }

        val matchesScope = when (scope) {
            ReconnectScope.ALL -> true
            ReconnectScope.GAME -> isLoggedGame
            ReconnectScope.LAUNCHER -> !isLoggedGame
            // This needs both names present and compares them case-insensitively.
            ReconnectScope.PLAYER -> !newest.targetUsername.isNullOrBlank() && activeUsername?.equals(newest.targetUsername, ignoreCase = true) == true
        }
        if (!matchesScope) return

        // Out-of-scope commands are not recorded, so the same command can still apply on a later
        // emission.
        viewModel.prefs.lastHandledCommandId = newest.id

        if (action == CommandAction.KICK) {
            viewModel.prefs.clearLaunchPayload()
            viewModel._uiState.update { it.copy(
                savedSession = null,
                isInGame = false,
                showFirewallSheet = false,
                reconnectNotice = newest.reason,
                isKickNotice = true
            ) }
            viewModel._webCommands.tryEmit(WebCommand.KICK_TO_LOGIN)
            if (activeUsername != null) {
                // This is launched separately so emit does not wait on the presence update. It
                // clears the player's presence using the username captured before the session was
                // nulled.
                viewModel.viewModelScope.launch {
                    viewModel.communityRepository.syncPlayerPresence(activeUsername, "", "", false)
                }
            }
        } else {
            viewModel._uiState.update { it.copy(
                reconnectNotice = newest.reason,
                isKickNotice = false
            ) }
            viewModel.refreshServerStatus(false)
            when (scope) {
                ReconnectScope.ALL, ReconnectScope.PLAYER -> {
                    // An in-game session returns to login, while the launcher clears its cache and
                    // reloads.
                    if (isLoggedGame) viewModel._webCommands.tryEmit(WebCommand.RETURN_TO_LOGIN)
                    else viewModel._webCommands.tryEmit(WebCommand.CLEAR_CACHE_AND_RELOAD)
                }
                ReconnectScope.LAUNCHER -> viewModel._webCommands.tryEmit(WebCommand.RETURN_TO_LOGIN)
                ReconnectScope.GAME -> viewModel._webCommands.tryEmit(WebCommand.CLEAR_CACHE_AND_RELOAD)
            }
        }
    }
}

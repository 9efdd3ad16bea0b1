/*
 * Merges the Firebase auth role and the game database role into UI state. The user counts as
 * logged in if either source says so, and the role is the higher of the two. The firewall sheet is
 * closed once that role loses keygen and firewall rights. Presence is synced after each update.
 */
package com.example.ui

import com.example.model.StaffRole
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

class RoleWatcher(
    private val firebaseRoleFlow: Flow<Pair<Boolean, StaffRole>>,
    private val gameDbRoleFlow: Flow<Pair<String?, StaffRole>>,
    private val viewModel: LauncherViewModel
) {
    suspend fun run() {
        // combine waits until both flows have emitted, then recomputes whenever either changes.
        // run suspends for as long as collection lasts.
        combine(firebaseRoleFlow, gameDbRoleFlow) { f, db ->
            val (isAuthed, fbRole) = f
            val (dbUser, dbRole) = db
            Triple(isAuthed || dbUser != null, dbUser, StaffRole.highest(fbRole, dbRole))
        }.collect { (isLoggedIn, dbUser, role) ->
            viewModel._uiState.update { curr ->
                curr.copy(
                    isAuthenticated = isLoggedIn,
                    staffRole = role,
                    gameUsername = dbUser,
                    isAdmin = role.canAccessAdminPanel,
                    showFirewallSheet = if (role.canUseKeygenAndFirewall) curr.showFirewallSheet else false
                )
            }
            viewModel.syncLivePresenceNow()
        }
    }
}

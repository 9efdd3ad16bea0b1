package com.example.ui

import com.example.data.ExtendedHubRepository
import com.example.model.GameDbSession
import com.example.model.StaffRole
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * GameDB session → username and the higher of its database role and staff role.
 * Falls back to the database role if observing the staff role fails.
 */
internal class GameDbRoleTransform(
    private val extendedRepository: ExtendedHubRepository
) {
    suspend fun transform(
        collector: FlowCollector<Pair<String?, StaffRole>>,
        session: GameDbSession?
    ) {
        val inner: Flow<Pair<String?, StaffRole>> = if (session == null) {
            flowOf(null to StaffRole.PLAYER)
        } else {
            extendedRepository
                .observeStaffRoleForUsername(session.username)
                .map { staffRole ->
                    session.username to StaffRole.highest(session.dbRole, staffRole)
                }
                .catch { emit(session.username to session.dbRole) }
        }
        collector.emitAll(inner)
    }
}

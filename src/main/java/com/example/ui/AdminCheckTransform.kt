/*
 * Picks one of three flows from the user and forwards its pairs into the given collector; only the
 * repository branch can keep emitting after the first value.
 */
package com.example.ui

import com.example.data.CommunityRepository
import com.example.model.StaffRole
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Maps the current [FirebaseUser] to a flag and its [StaffRole]: bootstrapped admin e-mails
 * become [StaffRole.OWNER], otherwise the community admin state decides.
 */
internal class AdminCheckTransform(
    private val communityRepository: CommunityRepository
) {
    suspend fun transform(
        collector: FlowCollector<Pair<Boolean, StaffRole>>,
        user: FirebaseUser?
    ) {
        val inner: Flow<Pair<Boolean, StaffRole>> = if (user == null) {
            flowOf(false to StaffRole.PLAYER)
        } else if (communityRepository.isBootstrappedAdminEmail(user.email, user.isEmailVerified)) {
            flowOf(true to StaffRole.OWNER)
        } else {
            // The first value is true here even when isAdmin is false, so for signed-in users only
            // the role separates admins from players.
            communityRepository.observeIsAdmin(user.uid, user.email, user.isEmailVerified).map { isAdmin ->
                true to if (isAdmin) StaffRole.ADMIN else StaffRole.PLAYER
            }
        }
        // emitAll collects the chosen flow, so this call suspends until that flow completes.
        collector.emitAll(inner)
    }
}

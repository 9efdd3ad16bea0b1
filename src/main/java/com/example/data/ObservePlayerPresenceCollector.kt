package com.example.data

import com.example.model.PlayerPresence
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each query snapshot into a list of PlayerPresence objects, most recently seen first, and
 * passes it downstream.
 */
class ObservePlayerPresenceCollector(
    private val downstream: FlowCollector<List<PlayerPresence>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // With ESTIMATE, a pending lastSeenAt gets a local estimate rather than null, so a player
        // who was just updated sorts near the top instead of at the epoch.
        downstream.emit(
            value.toObjects(PlayerPresence::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedWith(LastSeenAtDescending())
        )
    }
}

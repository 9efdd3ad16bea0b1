/*
 * Cold flow of presence lists sorted by lastSeenAt; each collect starts a new upstream collection
 * and sends every snapshot through ObservePlayerPresenceCollector.
 */
package com.example.data

import com.example.model.PlayerPresence
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObservePlayerPresenceFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<PlayerPresence>> {
    override suspend fun collect(collector: FlowCollector<List<PlayerPresence>>) {
        upstream.collect(ObservePlayerPresenceCollector(collector))
    }
}

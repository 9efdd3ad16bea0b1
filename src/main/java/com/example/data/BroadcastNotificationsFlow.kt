/*
 * Wraps a snapshot flow so collectors receive notification lists; every collect starts its own
 * upstream collection through a fresh BroadcastNotificationsCollector.
 */
package com.example.data

import com.example.model.BroadcastNotification
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BroadcastNotificationsFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<BroadcastNotification>> {
    override suspend fun collect(collector: FlowCollector<List<BroadcastNotification>>) {
        upstream.collect(BroadcastNotificationsCollector(collector))
    }
}

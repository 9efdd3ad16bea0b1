/*
 * Each collect runs the upstream snapshot flow through a new CommunityVideosCollector, so
 * collectors receive sorted video lists instead of snapshots.
 */
package com.example.data

import com.example.model.CommunityVideo
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CommunityVideosFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<List<CommunityVideo>> {
    override suspend fun collect(collector: FlowCollector<List<CommunityVideo>>) {
        upstream.collect(CommunityVideosCollector(collector))
    }
}

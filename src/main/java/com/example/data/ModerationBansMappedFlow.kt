/*
 * Adapts a query-snapshot flow into a flow of sorted ban lists, collecting the source again
 * through a fresh ModerationBansCollector on every collect call.
 */
package com.example.data

import com.example.model.ModerationBan
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ModerationBansMappedFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<ModerationBan>> {
    override suspend fun collect(collector: FlowCollector<List<ModerationBan>>) {
        source.collect(ModerationBansCollector(collector))
    }
}

/*
 * Adapts query snapshots into Clan lists by routing each through a ClansMapCollector.
 */
package com.example.data

import com.example.model.Clan
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ClansMapFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<Clan>> {

    override suspend fun collect(collector: FlowCollector<List<Clan>>) {
        source.collect(ClansMapCollector(collector))
    }
}

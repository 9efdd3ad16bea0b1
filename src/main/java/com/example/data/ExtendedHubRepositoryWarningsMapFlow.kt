/*
 * Adapts a Flow of Firestore query snapshots into a Flow of sorted warning lists by collecting
 * upstream through a fresh ExtendedHubRepositoryWarningsMapCollector.
 */
package com.example.data

import com.example.model.PlayerWarning
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ExtendedHubRepositoryWarningsMapFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<PlayerWarning>> {
    override suspend fun collect(collector: FlowCollector<List<PlayerWarning>>) {
        source.collect(ExtendedHubRepositoryWarningsMapCollector(collector))
    }
}

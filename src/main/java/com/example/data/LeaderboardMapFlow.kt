/*
 * Presents a flow of query snapshots as a flow of ranked profile lists. Each snapshot is mapped
 * through LeaderboardMapCollector when this flow is collected.
 */
package com.example.data

import com.example.model.UserProfile
import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LeaderboardMapFlow(private val flow: Flow<QuerySnapshot>) : Flow<List<UserProfile>> {
    override suspend fun collect(collector: FlowCollector<List<UserProfile>>) {
        flow.collect(LeaderboardMapCollector(collector))
    }
}

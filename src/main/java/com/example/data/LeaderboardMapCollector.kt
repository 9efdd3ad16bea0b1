/*
 * Turns each query snapshot into a ranked leaderboard list and emits it downstream.
 */
package com.example.data

import com.example.model.UserProfile
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.FlowCollector

class LeaderboardMapCollector(private val downstream: FlowCollector<List<UserProfile>>) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // With ESTIMATE, server timestamps that are still pending get local estimates instead of
        // null.
        val profiles = value.toObjects(UserProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // Highest XP first, ties broken by longest streak; keep the top 30
        val filtered = profiles.sortedWith(LeaderboardStreakComparator(LeaderboardXpComparator())).take(30)
        // Emits once per snapshot, so each query update yields a full new list. The list is empty
        // if the query returned no documents.
        downstream.emit(filtered)
    }
}

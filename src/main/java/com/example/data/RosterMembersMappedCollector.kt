/*
 * Turns each Firestore query snapshot into a complete roster list and emits it to the wrapped
 * collector, so every snapshot update produces a freshly sorted list.
 */
package com.example.data

import com.example.model.RosterDivision
import com.example.model.RosterMemberProfile
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that maps each roster snapshot to sorted list of [RosterMemberProfile]
 * and forwards it downstream.
 */
class RosterMembersMappedCollector(
    private val downstream: FlowCollector<List<RosterMemberProfile>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE fills pending server timestamps with a local estimate instead of leaving them
        // null.
        val members = value.toObjects(
            RosterMemberProfile::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        // Later keys only matter when earlier ones tie, like RosterDivisionComparator wrapped by
        // SortOrderTieBreaker, then NameTieBreaker.
        downstream.emit(
            members.sortedWith(
                compareBy<RosterMemberProfile> { member ->
                    RosterDivision.fromRaw(member.division).order
                }
                    .thenBy { it.sortOrder }
                    .thenBy { it.name.lowercase() }
            )
        )
    }
}

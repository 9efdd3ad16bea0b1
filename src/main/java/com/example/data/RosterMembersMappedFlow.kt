package com.example.data

import com.example.model.RosterMemberProfile
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a Firestore query [Flow] and maps each snapshot to roster members sorted
 * by division order, sort order, then name.
 */
class RosterMembersMappedFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<RosterMemberProfile>> {
    /**
     * Each collect wraps its own downstream collector, so collections share nothing, and the
     * source is collected once per call.
     */
    override suspend fun collect(collector: FlowCollector<List<RosterMemberProfile>>) {
        source.collect(RosterMembersMappedCollector(collector))
    }
}

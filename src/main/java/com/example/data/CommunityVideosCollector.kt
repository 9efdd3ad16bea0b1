/*
 * Maps each Firestore query snapshot to community videos and forwards the whole uncapped list,
 * ordered by featured first, then newest first.
 */
package com.example.data

import com.example.model.CommunityVideo
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class CommunityVideosCollector(
    private val downstream: FlowCollector<List<CommunityVideo>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        val items = value.toObjects(CommunityVideo::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            .sortedWith(
                compareByDescending<CommunityVideo> { it.featured }
                    .thenByDescending { it.createdAt ?: Timestamp(0, 0) }
            )
        downstream.emit(items)
    }
}

package com.example.data

import com.example.model.UserProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps live profile document snapshots to a typed UserProfile, which may be null. */
class MyProfileMappedFlow(private val upstream: Flow<DocumentSnapshot>) : Flow<UserProfile?> {
    override suspend fun collect(collector: FlowCollector<UserProfile?>) {
        // toObject yields null for a missing document, so null is emitted; ESTIMATE fills pending
        // server timestamps locally.
        upstream.collect { snap ->
            val mapped = snap.toObject(
                UserProfile::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            )
            collector.emit(mapped)
        }
    }
}

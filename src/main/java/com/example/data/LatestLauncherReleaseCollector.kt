/*
 * Turns each Firestore document snapshot into a LauncherRelease and forwards it downstream,
 * sending null when the document does not exist.
 */
package com.example.data

import com.example.model.LauncherRelease
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class LatestLauncherReleaseCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<LauncherRelease?>,
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        downstream.emit(
            if (value.exists()) {
                // Pending server timestamps are filled with a local estimate rather than left
                // null.
                value.toObject(LauncherRelease::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            } else {
                null
            },
        )
    }
}

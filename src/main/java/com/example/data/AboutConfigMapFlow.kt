/*
 * Turns each document snapshot from the upstream flow into an AboutUsConfig, emitting one value
 * per snapshot and null whenever the document does not exist.
 */
package com.example.data

import com.example.model.AboutUsConfig
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AboutConfigMapFlow(private val upstream: Flow<DocumentSnapshot>) : Flow<AboutUsConfig?> {
    override suspend fun collect(collector: FlowCollector<AboutUsConfig?>) {
        upstream.collect { snapshot ->
            val config = if (snapshot.exists()) {
                // Pending server timestamps are filled with local estimates rather than left null.
                snapshot.toObject(AboutUsConfig::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            } else {
                null
            }
            collector.emit(config)
        }
    }
}

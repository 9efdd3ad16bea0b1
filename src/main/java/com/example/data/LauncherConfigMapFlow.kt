/*
 * Presents a flow of document snapshots as a flow of LauncherConfig. Each snapshot is mapped
 * through LauncherConfigMapCollector only when this flow is collected.
 */
package com.example.data

import com.example.model.LauncherConfig
import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LauncherConfigMapFlow(private val flow: Flow<DocumentSnapshot>) : Flow<LauncherConfig> {
    override suspend fun collect(collector: FlowCollector<LauncherConfig>) {
        // Each emitted snapshot reaches the caller's collector as exactly one config.
        flow.collect(LauncherConfigMapCollector(collector))
    }
}

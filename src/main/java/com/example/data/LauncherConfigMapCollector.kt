package com.example.data

import com.example.model.LauncherConfig
import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.flow.FlowCollector

class LauncherConfigMapCollector(private val downstream: FlowCollector<LauncherConfig>) : FlowCollector<DocumentSnapshot> {
    /**
     * ESTIMATE fills pending server timestamps with a local estimate instead of null before the
     * write is confirmed.
     */
    override suspend fun emit(value: DocumentSnapshot) {
        // Falls back to the default config when the document is missing
        val config = value.toObject(LauncherConfig::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            ?: LauncherConfig()
        downstream.emit(config)
    }
}

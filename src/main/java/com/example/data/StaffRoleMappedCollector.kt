package com.example.data

import com.example.model.StaffRole
import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a staff-doc snapshot to its [StaffRole], defaulting to PLAYER when the doc
 * is missing.
 */
class StaffRoleMappedCollector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Any emission other than a DocumentSnapshot throws ClassCastException here.
        val snapshot = value as DocumentSnapshot
        // A missing doc emits PLAYER; an existing doc without a role field passes null to fromRaw.
        collector.emit(
            if (!snapshot.exists()) StaffRole.PLAYER
                else StaffRole.fromRaw(snapshot.getString("role")),
        )
    }
}

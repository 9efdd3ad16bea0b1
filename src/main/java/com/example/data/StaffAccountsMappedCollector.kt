/*
 * Casts each upstream value to a QuerySnapshot, maps it to StaffAccountRecord objects and emits
 * them downstream sorted by role level, highest first.
 */
package com.example.data

import com.example.model.StaffAccountRecord
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms Firestore [QuerySnapshot] emissions into a sorted [StaffAccountRecord]
 * list.
 */
class StaffAccountsMappedCollector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val snapshot = value as QuerySnapshot
        // Accounts with equal role levels are then ordered by case-insensitive username.
        collector.emit(
            snapshot.toObjects(StaffAccountRecord::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedWith(UsernameTieBreaker(StaffRoleLevelDescending())),
        )
    }
}

package com.example.data

import com.example.model.ControlCommand
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ControlCommandsCollector(
    private val downstream: FlowCollector<List<ControlCommand>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE keeps just-written commands from reading a null timestamp. Missing issuedAt
        // sorts last as epoch. Only the newest 25 are emitted.
        val items = value.toObjects(ControlCommand::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            .sortedByDescending { it.issuedAt ?: Timestamp(0, 0) }
            .take(25)
        downstream.emit(items)
    }
}

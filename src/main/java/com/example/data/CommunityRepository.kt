package com.example.data

import com.example.model.ControlCommand
import com.example.model.GameUpdate
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Pure-logic helpers on top of the Firestore streams. This class only
 * owns the high-level shape transformations (pinned-first sorting,
 * admin existence check).
 */
class CommunityRepository {

    /** Newest-first command stream; commands without a timestamp sort last. */
    fun observeControlCommands(source: Flow<QuerySnapshot>): Flow<List<ControlCommand>> =
        source.map { snapshot ->
            snapshot.toObjects(ControlCommand::class.java)
                .sortedByDescending { it.issuedAt ?: Timestamp(0, 0) }
        }

    /** Newest-first game updates with pinned entries floating on top. */
    fun observeGameUpdates(source: Flow<QuerySnapshot>): Flow<List<GameUpdate>> =
        source.map { snapshot ->
            snapshot.toObjects(GameUpdate::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedWith(
                    compareByDescending<GameUpdate> { it.pinned }
                        .thenByDescending { it.createdAt ?: Timestamp(0, 0) }
                )
        }

    /**
     * Emits whether the given admin doc exists. Existence of the doc is the
     * admin signal.
     */
    fun observeIsAdmin(source: Flow<DocumentSnapshot>): Flow<Boolean> =
        source.map { it.exists() }
}

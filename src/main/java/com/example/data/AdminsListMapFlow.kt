/*
 * Emits, for each query snapshot from the upstream flow, its AdminUser objects sorted with
 * AdminsByAddedAtComparator.
 */
package com.example.data

import com.example.model.AdminUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdminsListMapFlow(private val upstream: Flow<QuerySnapshot>) : Flow<List<AdminUser>> {
    override suspend fun collect(collector: FlowCollector<List<AdminUser>>) {
        // Pending server timestamps get local estimates, so a just-added admin has an addedAt and
        // sorts near the top instead of last.
        upstream.collect { querySnapshot ->
            val admins = querySnapshot.toObjects(AdminUser::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            // Newest first; admins without addedAt sort last
            val sorted = admins.sortedWith(AdminsByAddedAtComparator())
            collector.emit(sorted)
        }
    }
}

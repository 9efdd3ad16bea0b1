/*
 * Wraps the source Flow so that every collect subscribes to it through a new
 * StaffRoleMappedCollector built around the downstream collector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ExtendedHubRepositoryStaffRoleMapFlow(
    private val source: Flow<Any?>
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(StaffRoleMappedCollector(collector))
    }
}

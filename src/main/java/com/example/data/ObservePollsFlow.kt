/*
 * Wraps an upstream flow so each collector receives sorted CommunityPoll lists produced by
 * ObservePollsCollector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObservePollsFlow(private val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(ObservePollsCollector(collector))
    }
}

/*
 * Wraps an upstream flow so each collector receives snapshots already mapped to PollVote lists by
 * ObservePollVotesCollector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObservePollVotesFlow(private val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(ObservePollVotesCollector(collector))
    }
}

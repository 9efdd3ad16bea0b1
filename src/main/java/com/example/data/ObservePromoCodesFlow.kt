/*
 * Wraps an upstream flow so each collector receives PromoCode lists already sorted by
 * ObservePromoCodesCollector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObservePromoCodesFlow(private val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(ObservePromoCodesCollector(collector))
    }
}

/*
 * Turns each promo code query snapshot into PromoCode objects, estimating pending server
 * timestamps, and emits them newest first.
 */
package com.example.data

import com.example.model.PromoCode
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObservePromoCodesCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val q = value as QuerySnapshot
        val list = q.toObjects(PromoCode::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // A missing createdAt counts as time zero, so those codes trail dated ones, and the stable
        // sort keeps ties in snapshot order.
        downstream.emit(list.sortedByDescending { it.createdAt ?: Timestamp(0, 0) })
    }
}

/*
 * Maps the current Firebase user to that user's order stream. With no user it emits one empty
 * list. For a signed-in user it forwards the repository's orders for their uid, with
 * isBootstrappedAdmin fixed to false.
 */
package com.example.ui

import com.example.model.D17Order
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class UserOrdersTransform(
    private val model: LauncherViewModel,
) : suspend (FlowCollector<List<D17Order>>, FirebaseUser?) -> Unit {
    override suspend operator fun invoke(
        collector: FlowCollector<List<D17Order>>,
        user: FirebaseUser?,
    ) {
        val flow =
            if (user == null) {
                flowOf(emptyList())
            } else {
                model.communityRepository.observeOrders(
                    userId = user.uid,
                    isBootstrappedAdmin = false,
                )
            }
        // Suspends while the chosen flow runs, forwarding every list it emits.
        collector.emitAll(flow)
    }
}

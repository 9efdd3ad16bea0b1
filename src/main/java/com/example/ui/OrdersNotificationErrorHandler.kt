/*
 * Handles errors from the orders-notification flow. A bare cancellation is rethrown; any other
 * error is logged as a warning and nothing is emitted.
 */
package com.example.ui

import android.util.Log
import com.example.model.D17Order
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

internal class OrdersNotificationErrorHandler(
    private val model: LauncherViewModel,
) : suspend (FlowCollector<List<D17Order>>, Throwable) -> Unit {
    override suspend operator fun invoke(
        collector: FlowCollector<List<D17Order>>,
        err: Throwable,
    ) {
        val fsErr = model.unwrapFirestoreException(err)
        // Only when the model's unwrap returns null. Rethrowing lets coroutine cancellation keep
        // propagating instead of being logged.
        if (fsErr == null && err is CancellationException) throw err
        Log.w("LauncherVM", "Orders notif listener error", fsErr ?: err)
    }
}

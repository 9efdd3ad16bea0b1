/*
 * Logs broadcast listener failures as warnings tagged LauncherVM, preferring the error that
 * unwrapFirestoreException returns over the raw one.
 */
package com.example.ui

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class BroadcastErrorHandler(
    private val viewModel: LauncherViewModel
) {
    suspend fun invoke(collector: FlowCollector<*>, err: Throwable) {
        val fsErr = viewModel.unwrapFirestoreException(err)
        // Rethrown only when unwrapping yields nothing, so cancellation still propagates.
        if (fsErr == null && err is CancellationException) throw err
        Log.w("LauncherVM", "Broadcast notif listener error", fsErr ?: err)
    }
}

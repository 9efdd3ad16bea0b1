/*
 * Logs online-ping observer failures, but rethrows a cancellation when no Firestore exception can
 * be unwrapped from it.
 */
package com.example.ui

import android.util.Log
import java.util.concurrent.CancellationException

class PingErrorHandler(private val viewModel: LauncherViewModel) {
    suspend fun handle(err: Throwable) {
        val fe = viewModel.unwrapFirestoreException(err)
        if (fe == null && err is CancellationException) throw err
        Log.w("LauncherVM", "Online pings observer error", fe ?: err)
    }
}

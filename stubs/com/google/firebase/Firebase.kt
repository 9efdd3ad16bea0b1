// Stands in for Firebase (the Firebase app and its options, and Timestamp), which is not served here.
package com.google.firebase

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Date

/** Entry point of the Firebase extensions (`Firebase.app`, `Firebase.auth`). */
object Firebase

/** The app's Firebase configuration. */
class FirebaseOptions internal constructor(val storageBucket: String?)

/** The default Firebase app. */
class FirebaseApp internal constructor(val options: FirebaseOptions)

/** The default app; its storage bucket is the system property `firebase.storageBucket` (null when unset). */
val Firebase.app: FirebaseApp
    get() = FirebaseApp(FirebaseOptions(System.getProperty("firebase.storageBucket")))

/** A point in time: whole seconds since the epoch plus nanoseconds. */
data class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {
    fun toDate(): Date = Date(seconds * 1000 + nanoseconds / 1_000_000)

    override fun compareTo(other: Timestamp): Int =
        compareValuesBy(this, other, Timestamp::seconds, Timestamp::nanoseconds)

    internal companion object {
        fun now(): Timestamp = System.currentTimeMillis().let { Timestamp(it / 1000, (it % 1000).toInt() * 1_000_000) }
    }
}

/** Runs [work] now and hands its result or failure to a Task completed on the main thread. */
internal fun <T> mainThreadTask(work: () -> T?): Task<T> {
    val source = TaskCompletionSource<T>()
    val result = runCatching(work)
    onMainThread {
        result.fold({ source.setResult(it) }, { source.setException(it as? Exception ?: RuntimeException(it)) })
    }
    return source.task
}

internal fun onMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

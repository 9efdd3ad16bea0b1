package com.example.ui

import com.google.firebase.firestore.FirebaseFirestoreException

/**
 * Walks the cause chain of [error] and returns the first [FirebaseFirestoreException], if any.
 */
internal fun unwrapFirestoreException(error: Throwable): FirebaseFirestoreException? =
    generateSequence(error) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()

/** Predicate selecting [FirebaseFirestoreException] instances in a cause chain. */
private object FirestoreExceptionFilter : (Any?) -> Boolean {
    /**
     * Null and non-exception values are accepted and yield false.
     */
    override fun invoke(it: Any?): Boolean = it is FirebaseFirestoreException
}

package com.example.ui

import com.google.firebase.firestore.FirebaseFirestoreException

/** Predicate selecting [FirebaseFirestoreException] instances in a cause chain. */
private object FirestoreExceptionFilter : (Any?) -> Boolean {
    /**
     * Null and non-exception values are accepted and yield false.
     */
    override fun invoke(it: Any?): Boolean = it is FirebaseFirestoreException
}

package com.example.ui

import com.google.firebase.firestore.FirebaseFirestoreException

/**
 * Walks the cause chain of [error] and returns the first [FirebaseFirestoreException], if any.
 */
internal fun unwrapFirestoreException(error: Throwable): FirebaseFirestoreException? =
    generateSequence(error) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()

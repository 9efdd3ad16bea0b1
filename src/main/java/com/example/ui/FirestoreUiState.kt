package com.example.ui

/**
 * State of one live Firestore list as the hub screens show it: loading until the first snapshot,
 * then its data, or the error message of a failed read.
 */
sealed class FirestoreUiState<out T> {
    object Loading : FirestoreUiState<Nothing>()
    data class Success<T>(val data: T) : FirestoreUiState<T>()
    data class Error(val message: String) : FirestoreUiState<Nothing>()
}

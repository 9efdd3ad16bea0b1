package com.example.data

/**
 * Kind of Firestore operation that failed, reported by [handleFirestoreError] under "operationType".
 */
enum class OperationType(val value: String) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    WRITE("write"),
}

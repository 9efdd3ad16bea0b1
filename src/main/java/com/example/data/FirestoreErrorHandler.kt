/*
 * Builds a JSON report for a failed Firestore operation from the most relevant error message, the
 * operation type and path, and the signed-in user's auth details. It then logs the report and
 * returns the same string.
 */
@file:JvmName("FirestoreErrorHandlerKt")

package com.example.data

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

fun handleFirestoreError(exception: Throwable, operationType: OperationType, path: String?): String {
    // Prefer the Firestore error in the cause chain, else the first non-cancellation cause.
    val errMessage = generateSequence(exception) { it.cause }
        .firstOrNull { it is FirebaseFirestoreException }
        ?: generateSequence(exception) { it.cause }
            .firstOrNull { it !is CancellationException }
        ?: exception

    // Reading the user is guarded, so an auth failure here yields null auth fields instead of
    // replacing the error being reported.
    val currentUser = try {
        Firebase.auth.currentUser
    } catch (e: Throwable) {
        null
    }

    val providerInfo = currentUser?.providerData?.map {
        JSONObject().apply {
            put("providerId", it.providerId)
            put("email", it.email)
        }
    } ?: emptyList()

    // The org.json put call drops the key for a null value, so a signed-out user yields only an
    // empty providerInfo array.
    val authInfoJson = JSONObject().apply {
        put("userId", currentUser?.uid)
        put("email", currentUser?.email)
        put("emailVerified", currentUser?.isEmailVerified)
        put("tenantId", currentUser?.tenantId)
        put("providerInfo", JSONArray(providerInfo))
    }

    val errorInfoJson = JSONObject().apply {
        // Falls back to toString when the chosen throwable has no message.
        put("error", errMessage.message ?: errMessage.toString())
        put("operationType", operationType.value)
        put("path", path)
        put("authInfo", authInfoJson)
    }

    val errorMessageJson = errorInfoJson.toString()
    Log.e("FirestoreError", "Firestore Error: $errorMessageJson")
    return errorMessageJson
}

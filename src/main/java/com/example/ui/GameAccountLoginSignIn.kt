/*
 * Submits the entered credentials to GameAccountStore and maps the returned Result onto the
 * caller's Compose state: success clears the password and reports the username, while failure
 * shows the error message.
 */
package com.example.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.auth.GameAccountStore

suspend fun signInToGameDatabase(
    context: Context,
    strings: LauncherStrings,
    username: MutableState<String>,
    password: MutableState<String>,
    isLoading: MutableState<Boolean>,
    onSignedIn: (String) -> Unit,
    errorText: MutableState<String?>
) {
    GameAccountStore.signInWithGameDatabase(
        context = context,
        username = username.value,
        password = password.value,
        lang = strings.lang
    ).onSuccess { session ->
        isLoading.value = false
        // Clears the password so it does not linger in state after sign-in.
        password.value = ""
        onSignedIn(session.username)
    }.onFailure { err ->
        isLoading.value = false
        errorText.value = err.message
    }
}

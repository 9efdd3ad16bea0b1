package com.example.ui

import com.example.network.postGameApi
import java.util.Locale
import org.json.JSONObject

/**
 * Account checks of the game database, through the game's API ({"a":"verify"} and
 * {"a":"register"}).
 */
object GameDbAuth {
    enum class VerifyResult { VALID, MISSING_PASSWORD, WRONG_PASSWORD, NEW_USER, NO_USERNAME, PASSWORD_TOO_SHORT }

    /**
     * What the game database says of this username and password. Without a usable answer
     * (network error, database offline) the result is WRONG_PASSWORD, so the login is refused.
     */
    suspend fun verifyUser(username: String, password: String): VerifyResult = runCatching {
        val answer = postGameApi(JSONObject().put("a", "verify").put("user", username).put("pass", password))
        VerifyResult.valueOf(answer.getString("result").uppercase(Locale.ROOT))
    }.getOrDefault(VerifyResult.WRONG_PASSWORD)

    /**
     * Creates the account, or sets its password where it has none. Returns null on success,
     * otherwise the server's error code or the failure's message.
     */
    suspend fun upsertUser(username: String, password: String): String? = runCatching {
        val answer = postGameApi(JSONObject().put("a", "register").put("user", username).put("pass", password))
        if (answer.optBoolean("ok")) null else answer.optString("error", "refused")
    }.getOrElse { it.message ?: it.toString() }
}

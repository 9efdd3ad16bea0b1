package com.example.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The game's API endpoint (api.php). The system property `z4k.api.url` points runs and tests at a
 * stand-in; without it the real endpoint is used.
 */
internal fun gameApiUrl(): String = System.getProperty("z4k.api.url") ?: "https://api.example/api/api.php"

/**
 * Posts one action of the game's API as a JSON body ({"a": action, ...}) and returns the JSON
 * answer, sent the way the status probe sends its ban check. A failed request or an answer that is
 * not JSON is thrown.
 */
internal suspend fun postGameApi(body: JSONObject, timeoutMs: Int = 8_000): JSONObject = withContext(Dispatchers.IO) {
    ServerStatusRepository().probePost(body.toString(), timeoutMs)?.json ?: throw IOException("No answer from the game's API")
}

package com.example.network

import java.net.HttpURLConnection
import java.net.URL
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
 * answer. Network errors and answers that are not JSON objects are thrown.
 */
internal suspend fun postGameApi(body: JSONObject, timeoutMs: Int = 8_000): JSONObject = withContext(Dispatchers.IO) {
    val conn = (URL(gameApiUrl()).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = timeoutMs
        readTimeout = timeoutMs
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Accept", "application/json")
    }
    try {
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        JSONObject(stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
    } finally {
        conn.disconnect()
    }
}

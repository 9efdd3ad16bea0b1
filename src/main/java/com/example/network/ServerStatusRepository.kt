/*
 * Checks whether the game server answers and turns the result into a ServerStatusState snapshot.
 * fetchStatus runs on the IO dispatcher and tries a GET health probe first, then a POST to the
 * main endpoint, and returns an offline state if neither answers. Both probes read the body
 * through readBodySafe and parseJsonRoot, so each gives a status code, a latency and an optional
 * JSON object. The extract helpers then look up fixed key lists in that object and descend through
 * wrapper objects to a bounded depth.
 */
package com.example.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ServerStatusRepository {
    /**
     * Result of one HTTP round trip; json is null when the body is empty or cannot be parsed as
     * JSON.
     */
    internal data class ProbeResponse(
        val code: Int,
        val latencyMs: Long,
        val json: JSONObject?
    )

    suspend fun fetchStatus(): ServerStatusState = withContext(Dispatchers.IO) {
        val healthProbe = probeGet("${gameApiUrl()}?health=1", timeoutMs = 4_000)
        /**
         * Any code below 500 counts as an answer, so a 4xx reply is handled here rather than
         * falling through to the POST probe.
         */
        if (healthProbe != null && healthProbe.code in 200..499) {
            // Without a "php" key or without JSON, the status code decides: a 404 with an empty
            // body gives phpOk false.
            val phpOk = healthProbe.json?.optBoolean("php", healthProbe.code in 200..299)
                ?: (healthProbe.code in 200..299)
            val dbOk = healthProbe.json?.optBoolean("db", false) ?: false
            val players = extractPlayerCount(healthProbe.json)
            val rooms = extractRoomCount(healthProbe.json)
            return@withContext ServerStatusState(
                isChecking = false,
                isOnline = phpOk,
                dbConnected = dbOk,
                latencyMs = healthProbe.latencyMs,
                playersOnline = players,
                activeRooms = rooms,
                lastCheckedEpochMs = System.currentTimeMillis(),
                statusDetail = when {
                    // When phpOk is false, the detail is a status string taken from the JSON, or
                    // null if there is none.
                    phpOk && dbOk -> "PHP + MySQL OK"
                    phpOk -> "PHP OK (DB offline)"
                    else -> extractStatusDetail(healthProbe.json)
                }
            )
        }

        // Health endpoint unusable: fall back to a plain request against the main API endpoint.
        val fallbackProbe = probePost(payload = """{"a":"ban","device":""}""", timeoutMs = 3_500)
        /**
         * Any reply below 500 marks the server online even when the body is not JSON; the "ok"
         * flag alone decides dbConnected.
         */
        if (fallbackProbe != null && fallbackProbe.code in 200..499) {
            val dbOk = fallbackProbe.json?.optBoolean("ok", false) ?: false
            return@withContext ServerStatusState(
                isChecking = false,
                isOnline = true,
                dbConnected = dbOk,
                latencyMs = fallbackProbe.latencyMs,
                playersOnline = extractPlayerCount(fallbackProbe.json),
                activeRooms = extractRoomCount(fallbackProbe.json),
                lastCheckedEpochMs = System.currentTimeMillis(),
                statusDetail = if (dbOk) "API + MySQL OK" else "API reachable"
            )
        }

        /**
         * Reached when both probes threw an exception or got a 5xx code.
         */
        ServerStatusState(
            isChecking = false,
            isOnline = false,
            dbConnected = false,
            latencyMs = null,
            playersOnline = null,
            activeRooms = null,
            lastCheckedEpochMs = System.currentTimeMillis(),
            statusDetail = "unreachable"
        )
    }

    /**
     * Any exception, including a timeout, gives null instead of propagating. Latency covers
     * connecting, writing and reading, and is at least 1 ms.
     */
    internal fun probePost(payload: String, timeoutMs: Int): ProbeResponse? {
        val startedAt = System.currentTimeMillis()
        return runCatching {
            val conn = (URL(gameApiUrl()).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            try {
                // The payload has to be written before responseCode is read, because reading the
                // code sends the request.
                conn.outputStream.use { os -> os.write(payload.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val body = readBodySafe(conn, code)
                val latency = (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
                ProbeResponse(code = code, latencyMs = latency, json = parseJsonRoot(body))
            } finally {
                // Runs even when reading fails, so the connection is released before runCatching
                // turns the error into null.
                conn.disconnect()
            }
        }.getOrNull()
    }

    private fun probeGet(url: String, timeoutMs: Int): ProbeResponse? {
        val startedAt = System.currentTimeMillis()
        return runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
            }
            try {
                val code = conn.responseCode
                val body = readBodySafe(conn, code)
                val latency = (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
                ProbeResponse(code = code, latencyMs = latency, json = parseJsonRoot(body))
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /**
     * Non-2xx replies are read from errorStream, which may be null; a missing stream or a failed
     * read gives an empty body.
     */
    private fun readBodySafe(conn: HttpURLConnection, code: Int): String {
        return runCatching {
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        }.getOrDefault("")
    }

    // A top-level JSON array is treated as the room list.
    private fun parseJsonRoot(raw: String): JSONObject? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        return when {
            trimmed.startsWith("{") -> runCatching { JSONObject(trimmed) }.getOrNull()
            // The array is wrapped under "rooms", so extractRoomCount counts its elements: a body
            // holding three room objects gives activeRooms 3.
            trimmed.startsWith("[") -> runCatching { JSONArray(trimmed) }.getOrNull()?.let { arr ->
                JSONObject().put("rooms", arr)
            }
            else -> null
        }
    }

    private fun extractStatusDetail(json: JSONObject?): String? {
        if (json == null) return null
        // Blank values and the text "null" are skipped. A top-level status comes before any
        // wrapper's status, and wrappers are searched only one level deep.
        json.optString("status").takeIf { it.isNotBlank() && it != "null" }?.let { return it }
        WRAPPER_KEYS.forEach { key ->
            val nested = json.optJSONObject(key) ?: return@forEach
            nested.optString("status")
                .takeIf { it.isNotBlank() && it != "null" }
                ?.let { return it }
        }
        return null
    }

    /**
     * Tries PLAYER_KEYS in order before recursing into wrappers. Recursion stops past depth 3, so
     * at most four levels are read. Negative or non-numeric values make it try the next key.
     * Non-integer numbers are truncated, so 12.9 gives 12. For example,
     * {"data":{"players":["a","b"]}} returns 2.
     */
    private fun extractPlayerCount(json: JSONObject?, depth: Int = 0): Int? {
        if (json == null || depth > 3) return null

        PLAYER_KEYS.forEach { key ->
            if (!json.has(key)) return@forEach
            when (val v = json.opt(key)) {
                is Int -> if (v >= 0) return v
                is Number -> if (v.toInt() >= 0) return v.toInt()
                is String -> v.trim().toIntOrNull()?.let { if (it >= 0) return it }
                is JSONArray -> return v.length()
            }
        }

        WRAPPER_KEYS.forEach { key ->
            val nested = json.optJSONObject(key) ?: return@forEach
            val deep = extractPlayerCount(nested, depth + 1)
            if (deep != null) return deep
        }

        return null
    }

    /**
     * Works like extractPlayerCount but over ROOM_KEYS, and an object value counts its keys:
     * {"rooms":{"r1":{},"r2":{}}} returns 2.
     */
    private fun extractRoomCount(json: JSONObject?, depth: Int = 0): Int? {
        if (json == null || depth > 3) return null

        ROOM_KEYS.forEach { key ->
            if (!json.has(key)) return@forEach
            when (val v = json.opt(key)) {
                is Int -> if (v >= 0) return v
                is Number -> if (v.toInt() >= 0) return v.toInt()
                is String -> v.trim().toIntOrNull()?.let { if (it >= 0) return it }
                is JSONArray -> return v.length()
                is JSONObject -> return v.length()
            }
        }

        WRAPPER_KEYS.forEach { key ->
            val nested = json.optJSONObject(key) ?: return@forEach
            val deep = extractRoomCount(nested, depth + 1)
            if (deep != null) return deep
        }

        return null
    }

    private companion object {
        val WRAPPER_KEYS = listOf(
            "counts",
            "data",
            "stats",
            "server",
            "result"
        )

        /**
         * Order matters because the first key found wins, so the broad names "online" and
         * "players" come last.
         */
        val PLAYER_KEYS = listOf(
            "online_now",
            "players_online",
            "playersOnline",
            "online_players",
            "onlineCount",
            "online_count",
            "active_players",
            "online",
            "players"
        )

        val ROOM_KEYS = listOf(
            "rooms_count",
            "roomsCount",
            "active_rooms",
            "rooms"
        )
    }
}

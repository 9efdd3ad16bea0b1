package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Stand-in for the game's API server (api.php), which can't be had here: a JDK HttpServer on a
 * loopback port. It answers the health probe (GET ?health=1), the ban probe and the account
 * actions of GameAccountStore (POST JSON bodies {"a": action, ...}), keeping
 * accounts and sessions in memory. Players online are its live sessions, rooms the distinct rooms
 * those sessions joined. [dbOnline] false answers as a server whose database is down.
 */
class GameApiServer {
    private class Account(val username: String, val password: String, val role: String = "player", val kills: Int = 0)
    private class Session(val key: String, var room: String? = null)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private var server: HttpServer? = null

    @Volatile
    var dbOnline = true

    /** Starts on a free loopback port and returns the endpoint URL (the value of `z4k.api.url`). */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/api/api.php") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/api/api.php"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val (code, body) = if (exchange.requestMethod == "GET") {
            if (exchange.requestURI.query == "health=1") 200 to health() else 400 to error("bad_request")
        } else {
            val request = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
            when {
                request == null -> 400 to error("bad_json")
                !dbOnline -> 200 to error("db_offline")
                else -> action(request)
            }
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun health() = JSONObject()
        .put("php", true)
        .put("db", dbOnline)
        .put("status", if (dbOnline) "ok" else "db offline")
        .put("players_online", sessions.size)
        .put("rooms_count", sessions.values.mapNotNull { it.room }.toSet().size)

    private fun action(req: JSONObject): Pair<Int, JSONObject> {
        val user = req.optString("user").trim()
        val pass = req.optString("pass")
        val key = user.lowercase()
        return when (req.optString("a")) {
            // The launcher's device ban list lives in Firestore; this server bans no device.
            "ban" -> 200 to JSONObject().put("ok", true).put("banned", false)
            "login" -> {
                val result = loginResult(user, pass)
                val account = accounts[key]
                if (result != "valid" || account == null) return 200 to error(result)
                val token = UUID.randomUUID().toString()
                sessions[token] = Session(key)
                200 to accountJson(account).put("token", token)
            }
            "register" -> when {
                user.length !in 2..15 -> 200 to error("no_username")
                pass.length !in 4..72 -> 200 to error("password_too_short")
                // An account that has a password keeps it.
                accounts.putIfAbsent(key, Account(user, pass)) != null -> 200 to error("exists")
                else -> 200 to JSONObject().put("ok", true).put("created", true)
            }
            "session" -> {
                val session = sessions[req.optString("token")]
                val account = accounts[key]
                if (session == null || session.key != key || account == null) 200 to error("invalid_session")
                else 200 to accountJson(account)
            }
            // The game page's call when a player enters a room.
            "join" -> sessions[req.optString("token")]?.let { it.room = req.optString("room"); 200 to JSONObject().put("ok", true) }
                ?: (200 to error("invalid_session"))
            "logout" -> {
                sessions.remove(req.optString("token"))
                200 to JSONObject().put("ok", true)
            }
            else -> 400 to error("unknown_action")
        }
    }

    private fun loginResult(user: String, pass: String): String {
        val account = accounts[user.lowercase()]
        return when {
            user.isEmpty() -> "no_username"
            account == null -> "new_user"
            pass.length < 4 -> "password_too_short"
            account.password != pass -> "wrong_password"
            else -> "valid"
        }
    }

    private fun accountJson(account: Account) = JSONObject()
        .put("ok", true)
        .put("user", account.username)
        .put("role", account.role)
        .put("kills", account.kills)

    private fun error(code: String) = JSONObject().put("ok", false).put("error", code)
}

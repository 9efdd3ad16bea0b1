package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

/**
 * Stand-in for Firebase Storage's REST server (firebasestorage.googleapis.com), which can't be had
 * here: a JDK HttpsServer on a loopback port (https, as the release links it gives must be), with a
 * certificate for 127.0.0.1 that the JDK's keytool makes once per run. A POST to
 * /v0/b/{bucket}/o?uploadType=media&name={object} carrying a "Firebase <ID token>" Authorization
 * stores the body and answers with the object's name, size and a download token; a GET of
 * /v0/b/{bucket}/o/{object}?alt=media&token={token} serves the stored bytes. [sslContext] trusts the
 * certificate; the host's part makes it the default for HTTPS connections.
 */
class StorageServer {
    private class StoredObject(val bytes: ByteArray, val contentType: String, val token: String)

    private val objects = ConcurrentHashMap<String, StoredObject>()
    private var server: HttpsServer? = null

    val sslContext: SSLContext by lazy {
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, PASSWORD) }
        val trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(keyStore) }
        SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    /** Starts on a free loopback port and returns the server's base URL (the value of `z4k.storage.url`). */
    fun start(): String {
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext)
        https.createContext("/v0/b/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        https.start()
        server = https
        return "https://127.0.0.1:${https.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
        objects.clear()
    }

    private fun answer(exchange: HttpExchange) {
        // Path: /v0/b/{bucket}/o[/{object}]; the object name is one URL-encoded segment.
        val segments = exchange.requestURI.rawPath.removePrefix("/v0/b/").split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val bucket = decode(segments[0])
        val (code, body) = when {
            segments.getOrNull(1) != "o" -> 404 to error(404, "Not Found")
            exchange.requestMethod == "POST" && segments.size == 2 -> upload(exchange, bucket, query["name"].orEmpty())
            exchange.requestMethod == "GET" && segments.size == 3 && query["alt"] == "media" -> {
                val stored = objects["$bucket/${decode(segments[2])}"]
                when {
                    stored == null -> 404 to error(404, "Not Found")
                    stored.token != query["token"] -> 403 to error(403, "Permission denied.")
                    else -> {
                        exchange.responseHeaders.add("Content-Type", stored.contentType)
                        exchange.sendResponseHeaders(200, stored.bytes.size.toLong())
                        exchange.responseBody.write(stored.bytes)
                        return
                    }
                }
            }
            else -> 400 to error(400, "Bad Request")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun upload(exchange: HttpExchange, bucket: String, name: String): Pair<Int, JSONObject> {
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Firebase ") || auth.removePrefix("Firebase ").isBlank()) return 401 to error(401, "Unauthorized")
        if (name.isBlank()) return 400 to error(400, "Missing name")
        val bytes = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
        val stored = StoredObject(bytes, contentType, UUID.randomUUID().toString())
        objects["$bucket/$name"] = stored
        return 200 to JSONObject()
            .put("name", name)
            .put("bucket", bucket)
            .put("size", bytes.size.toString())
            .put("contentType", contentType)
            .put("downloadTokens", stored.token)
    }

    private fun error(code: Int, message: String) = JSONObject().put("error", JSONObject().put("code", code).put("message", message))

    private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

    private companion object {
        val PASSWORD = "storage".toCharArray()

        /** A key pair and self-signed certificate for 127.0.0.1, made by keytool. */
        val keyStore: KeyStore by lazy {
            val file = File.createTempFile("storage-stand-in", ".p12").apply { delete() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "storage", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", String(PASSWORD), "-keypass", String(PASSWORD),
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }.also { file.delete() }
        }
    }
}

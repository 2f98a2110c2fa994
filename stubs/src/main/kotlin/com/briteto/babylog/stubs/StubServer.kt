// Stand-in for the app's cloud backend (a Supabase-style service that this project can't have) and for
// the public release JSON of the update check: a local HTTP server on 127.0.0.1 that serves /auth/v1,
// /rest/v1 tables and RPCs, /v1/analytics/events, /api/storekit/entitlement and /android/release.json,
// computing every reply from the rows it keeps in memory.
package com.briteto.babylog.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

const val DEFAULT_PORT = 8787

/**
 * Starts serving at once. Port 0 takes any free port; [baseUrl] names the one taken, in the
 * `localhost` form that CloudConfig.localDebug accepts. [release] is the JSON of a published
 * release; without it the release route answers "unpublished".
 */
class StubServer(
    port: Int = 0,
    private val release: String? = null,
    accessTtlSeconds: Long = 3600,
) : AutoCloseable {
    val store = RowStore()
    val auth = StubAuth(accessTtlSeconds)
    private val tables = StubTables(store)
    private val rpc = StubRpc(store, tables)

    /** The analytics events received, in order. */
    val analyticsEvents = mutableListOf<JsonObject>()

    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> try { serve(exchange) } finally { exchange.close() } }
        executor = this@StubServer.executor
        start()
    }

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://localhost:$port"

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val request = Request(
                exchange.requestMethod,
                exchange.requestURI.rawPath,
                exchange.requestURI.rawQuery,
                exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.last() },
                exchange.requestBody.readBytes().toString(Charsets.UTF_8),
            )
            synchronized(store) { route(request) }
        } catch (error: HttpError) {
            Reply(error.status, error.body.toString(), error.headers)
        } catch (error: Exception) {
            Reply(500, HttpError.pg(500, "XX000", error.toString()).body.toString())
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val bytes = reply.body.toByteArray()
        if (bytes.isNotEmpty()) exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun route(request: Request): Reply {
        val path = request.path
        return when {
            path.startsWith("/auth/v1/") -> auth.handle(request.requireApiKey())
            path.startsWith("/rest/v1/rpc/") && request.method == "POST" -> {
                val caller = auth.user(request.requireApiKey())
                rpc.call(path.removePrefix("/rest/v1/rpc/"), request.json() as? JsonObject ?: JsonObject(emptyMap()), caller)
            }
            path.startsWith("/rest/v1/") -> tables.handle(request.requireApiKey(), path.removePrefix("/rest/v1/"), auth.user(request))
            path == "/v1/analytics/events" && request.method == "POST" -> {
                // Signed-out batches come without a token; a token that is sent must be valid.
                if (request.headers["authorization"] != null) auth.user(request)
                val events = (request.json() as? JsonObject)?.get("events") as? JsonArray
                if (events == null || events.size > 20 || events.any { it !is JsonObject }) {
                    throw HttpError.pg(400, "22023", "invalid_batch")
                }
                events.mapTo(analyticsEvents) { it as JsonObject }
                Reply(204)
            }
            // A billing service stands behind this route: every account is answered "not entitled".
            path == "/api/storekit/entitlement" && request.method == "GET" -> {
                auth.user(request)
                Reply.json(buildJsonObject {
                    put("entitlement", buildJsonObject {
                        put("tier", "free")
                        put("status", "inactive")
                        put("currentPeriodEnd", JsonNull)
                    })
                })
            }
            path == "/android/release.json" && request.method == "GET" -> Reply(
                200,
                release ?: buildJsonObject {
                    put("schemaVersion", 1)
                    put("channel", "cn-official")
                    put("status", "unpublished")
                    put("notes", JsonArray(emptyList()))
                }.toString(),
            )
            else -> throw HttpError.pg(404, "PGRST125", "Invalid path specified in request URL")
        }
    }
}

class Request(
    val method: String,
    val path: String,
    val query: String?,
    /** Lower-case names. */
    val headers: Map<String, String>,
    val body: String,
) {
    fun json(): JsonElement? = if (body.isBlank()) null else try {
        Json.parseToJsonElement(body)
    } catch (_: Exception) {
        throw HttpError.pg(400, "PGRST102", "Empty or invalid json")
    }

    fun bearer(): String? = headers["authorization"]?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()

    fun requireApiKey(): Request {
        if (headers["apikey"].isNullOrBlank()) {
            throw HttpError(401, buildJsonObject { put("message", "No API key found in request") })
        }
        return this
    }
}

class Reply(val status: Int, val body: String = "", val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(value: JsonElement, status: Int = 200) = Reply(status, value.toString())
    }
}

/** An error reply; [body] carries the fields the app reads (`code` and `message`). */
class HttpError(val status: Int, val body: JsonObject, val headers: Map<String, String> = emptyMap()) :
    Exception(body.toString()) {
    companion object {
        fun pg(status: Int, code: String, message: String) = HttpError(status, buildJsonObject {
            put("code", code)
            put("message", message)
            put("details", JsonNull)
            put("hint", JsonNull)
        })

        fun forbidden(message: String = "not_authorized") = pg(403, "42501", message)
    }
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it == JsonNull }?.content

/** Starts the server on its own: `-Dstubs.port` (default 8787), `-Dstubs.release=<release JSON file>`. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("stubs.port")?.toInt() ?: DEFAULT_PORT
    val release = System.getProperty("stubs.release")?.let { File(it).readText() }
    val server = StubServer(port, release)
    println("BabyLog stand-in backend at ${server.baseUrl} (127.0.0.1:${server.port})")
    Thread.currentThread().join()
}

/*
 * Sends each HttpCall through one shared Ktor client and turns the response into an HttpReply.
 * execute resolves the call's path against the config, adds JSON headers plus the call's own
 * headers and body, then streams the response body into memory under a size cap. It builds the
 * reply from the status, the UTF-8 text and a few headers. The client serves every call until
 * close.
 */
package com.briteto.babylog.cloud.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream

class KtorHttpTransport(
    private val config: CloudConfig,
    engine: HttpClientEngine = Android.create()
) : HttpTransport, AutoCloseable {
    private val client = HttpClient(engine) {
        // Redirects and error statuses come back as ordinary replies instead of being followed or
        // thrown, so callers must check the status.
        followRedirects = false
        expectSuccess = false
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 30_000
        }
    }

    override suspend fun execute(call: HttpCall): HttpReply {
        return client.prepareRequest(config.url(call.path)) {
            method = HttpMethod.parse(call.method)
            headers.append(HttpHeaders.Accept, ContentType.Application.Json.toString())
            headers.append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
            call.headers.forEach { (k, v) -> headers.append(k, v) }
            call.body?.let { setBody(it) }
        }.execute { response ->
            // Read the body in chunks and give up once it exceeds 4 MiB.
            val channel = response.bodyAsChannel()
            val stream = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            val limit = 4 * 1024 * 1024
            while (true) {
                // Requesting at most one byte past the limit lets the check below catch an
                // oversize body; with 4,194,300 bytes stored, the request shrinks to 5.
                val read = channel.readAvailable(buffer, 0, minOf(buffer.size, limit + 1 - stream.size()))
                if (read < 0) break
                stream.write(buffer, 0, read)
                if (stream.size() > limit) {
                    channel.cancel(null)
                    error("response_too_large")
                }
            }
            // Only these three headers are copied, and any that is absent is left out of the map.
            HttpReply(
                status = response.status.value,
                body = stream.toString(Charsets.UTF_8.name()),
                headers = listOf(HttpHeaders.RetryAfter, HttpHeaders.ContentRange, HttpHeaders.Date)
                    .mapNotNull { name -> response.headers[name]?.let { name to it } }
                    .toMap()
            )
        }
    }

    override fun close() = client.close()
}

/*
 * Rebuilds each outgoing Sentry envelope from scratch and keeps only allow-listed fields, so free
 * text, unknown tags and out-of-range values are dropped. The envelope method walks the items,
 * sends each event, transaction or session item to its sanitizer, and writes a new envelope
 * header, item headers and bodies into a byte stream. It then hands that stream back to the Sentry
 * serializer. Each sanitizer rejects a whole item when its timestamp is earlier than the consent
 * start or its release does not pass, and copies the remaining values through small builder
 * helpers that check type, pattern or numeric range.
 */
package com.briteto.babylog.telemetry.sentry

import com.briteto.babylog.telemetry.DiagnosticError
import com.briteto.babylog.telemetry.DiagnosticOperation
import com.briteto.babylog.telemetry.DiagnosticResult

import io.sentry.ISerializer
import io.sentry.SentryEnvelope

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Rebuilds outgoing Sentry envelopes from an allow-list of fields, so only coarse
 * diagnostics recorded after consent leave the device.
 */
internal class SentryEnvelopePrivacy(
    private val config: SentryDiagnosticConfig,
    private val consentStartedMillis: Long,
) {
    /**
     * Wire names of the diagnostic enums, used as allow-lists for the operation, error_code and
     * result tags.
     */
    private val operations = DiagnosticOperation.entries.map { it.wire }.toSet()
    private val errors = DiagnosticError.entries.map { it.wire }.toSet()
    private val results = DiagnosticResult.entries.map { it.wire }.toSet()
    /**
     * Identifier-like names of 1 to 200 characters, used for exception types, modules and frame
     * functions.
     */
    private val code = Regex("[A-Za-z_$][A-Za-z0-9_.$<>-]{0,199}")
    /**
     * matches() needs the whole string, so only ids of exactly 16 or 32 hex characters pass.
     */
    private val hex = Regex("[a-fA-F0-9]{16}|[a-fA-F0-9]{32}")
    /**
     * A rough shape check on timestamp text before the stricter Instant.parse.
     */
    private val timestamp = Regex("""[0-9T:.+Z-]{10,40}""")
    private val appRelease = Regex("""(?:com\.babylogcare\.babylog(?:\.localdebug)?|babylog-android)@[0-9]{1,4}\.[0-9]{1,4}\.[0-9]{1,4}(?:-(?:internal|rc\.[0-9]{1,4})(?:-debug)?|-debug)?\+[0-9]{1,9}""")

    /**
     * Any exception, including malformed JSON in one item, makes runCatching return null for the
     * whole envelope instead of skipping that item.
     */
    fun envelope(envelope: SentryEnvelope, serializer: ISerializer): SentryEnvelope? = runCatching {
        val stream = ByteArrayOutputStream()
        stream.write((buildJsonObject {
            // The new header keeps only a hex event id and a fixed SDK block and drops all other
            // original header fields.
            envelope.header.eventId?.toString()?.takeIf { it.matches(hex) }?.let { put("event_id", it) }
            put("sdk", sdk())
        }.toString() + "\n").toByteArray())
        var kept = 0
        envelope.items.forEach { item ->
            val kind = item.header.type.itemType
            // Other item types, and bodies over 1 MiB, are left out because shl binds tighter than
            // the comparison.
            if (kind !in setOf("event", "transaction", "session") || item.data.size > 1 shl 20) return@forEach
            // A body that is valid JSON but not an object is skipped quietly.
            val json = Json.parseToJsonElement(item.data.toString(Charsets.UTF_8)) as? JsonObject ?: return@forEach
            val sanitized = when (kind) {
                "event" -> event(json, false)
                "transaction" -> event(json, true)
                "session" -> session(json)
                else -> null
            } ?: return@forEach
            // The length is counted in UTF-8 bytes of the new body, so the deserializer reads
            // exactly that many bytes. For example, {"a":"é"} is 9 characters but 10 bytes.
            val data = sanitized.toString().toByteArray()
            stream.write((buildJsonObject {
                put("type", kind)
                put("length", data.size)
                put("content_type", "application/json")
            }.toString() + "\n").toByteArray())
            stream.write(data)
            stream.write('\n'.code)
            kept++
        }
        // A null result means nothing passed, so the caller gets no envelope at all.
        if (kept == 0) null else serializer.deserializeEnvelope(ByteArrayInputStream(stream.toByteArray()))
    }.getOrNull()

    /**
     * Returns null to drop the item. Both errors and transactions must be after consent and carry
     * an acceptable release.
     */
    fun event(raw: JsonObject, transaction: Boolean): JsonObject? {
        if (!afterConsent(raw["timestamp"])) return null
        val tags = obj(raw, "tags")
        // Fatal or unhandled errors are kept even when their error code is an expected one.
        val mainKnown = if (!transaction && text(raw, "level") == "fatal" || (obj(raw, "exception")["values"] as? JsonArray).orEmpty().take(16).any {
            ((it as? JsonObject)?.let { value -> obj(value, "mechanism") }?.get("handled") as? JsonPrimitive)?.booleanOrNull == false
        }) true else false
        // Handled errors whose code the issue policy lists as expected are dropped.
        if (!transaction && !mainKnown && SentryIssuePolicy.isExpectedCode(text(tags, "error_code"))) return null
        val operation = text(tags, "operation")?.takeIf { it in operations }
        // A transaction is kept only when its operation tag is known and equals its transaction
        // name.
        if (transaction && (operation == null || text(raw, "transaction") != operation)) return null
        val release = release(raw) ?: return null
        // A digit-only dist of up to 9 digits is kept. Otherwise the configured dist is used for
        // the configured release, and unknown for any other release.
        val dist = text(raw, "dist")?.takeIf { it.matches(Regex("[0-9]{1,9}")) } ?: if (release == config.safeRelease) config.safeDist else "unknown"
        val sourceRevision = text(tags, "source_revision")?.takeIf { it.matches(Regex("[a-f0-9]{7,40}")) } ?: if (release == config.safeRelease) config.safeSourceRevision else null
        return buildJsonObject {
            copy("event_id", raw, hex)
            copyTimestamp("timestamp", raw)
            put("platform", "java")
            put("release", release)
            put("dist", dist)
            put("environment", config.environment)
            put("sdk", sdk())
            text(raw, "level")?.takeIf { it in setOf("fatal", "error", "warning", "info", "debug") }?.let { put("level", it) }
            put("tags", buildJsonObject {
                operation?.let { put("operation", it) }
                text(tags, "error_code")?.takeIf { it in errors }?.let { put("error_code", it) }
                text(tags, "result")?.takeIf { it in results }?.let { put("result", it) }
                if (transaction && text(tags, "measurement_source") == "window_frame_metrics") put("measurement_source", "window_frame_metrics")
                sourceRevision?.let { put("source_revision", it) }
            })
            if (transaction) {
                // buildJsonObject is inline, so this return leaves event itself and drops the
                // transaction.
                if (!afterConsent(raw["start_timestamp"])) return null
                // operation cannot be null here, because the transaction check above has already
                // returned null when it is missing.
                put("type", "transaction"); put("transaction", operation!!); copyTimestamp("start_timestamp", raw)
                put("contexts", buildJsonObject { put("trace", trace(obj(obj(raw, "contexts"), "trace"), operation)) })
                // Spans are always replaced by an empty list.
                put("spans", JsonArray(emptyList()))
                val measurements = obj(raw, "measurements")
                val total = obj(measurements, "frames.total")["value"]?.jsonPrimitive?.intOrNull
                val slow = obj(measurements, "frames.slow")["value"]?.jsonPrimitive?.intOrNull
                val frozen = obj(measurements, "frames.frozen")["value"]?.jsonPrimitive?.intOrNull
                // The counts must be nested. For example, total 120, slow 8, frozen 2 is kept,
                // while slow 130 drops all three measurements.
                if (text(tags, "measurement_source") == "window_frame_metrics" && total != null && slow != null && frozen != null && total in 1..100000 && slow in 0..total && frozen in 0..slow) {
                    put("measurements", buildJsonObject {
                        listOf("frames.total" to total, "frames.slow" to slow, "frames.frozen" to frozen).forEach { (name, value) ->
                            put(name, buildJsonObject { put("value", value); put("unit", "none") })
                        }
                    })
                }
            } else {
                (obj(raw, "exception")["values"] as? JsonArray)?.let { put("exception", buildJsonObject { put("values", JsonArray(it.take(16).mapNotNull { item -> (item as? JsonObject)?.let(::exception) })) }) }
                (obj(raw, "threads")["values"] as? JsonArray)?.let { put("threads", buildJsonObject { put("values", JsonArray(it.take(64).mapNotNull { item -> (item as? JsonObject)?.let(::thread) })) }) }
                // The contexts are reduced to OS name and version plus device arch and simulator
                // flag.
                put("contexts", coarseContexts(obj(raw, "contexts")))
            }
        }
    }

    private fun exception(raw: JsonObject) = buildJsonObject {
        // The exception message is always replaced by fixed text.
        copy("type", raw, code); copy("module", raw, code); put("value", "Android diagnostic")
        raw["stacktrace"]?.let { element -> (element as? JsonObject)?.let { put("stacktrace", stacktrace(it)) } }
        val mechanism = obj(raw, "mechanism")
        // An unknown or missing mechanism type becomes generic. handled and synthetic are copied
        // only when they are real booleans.
        put("mechanism", buildJsonObject { put("type", text(mechanism, "type")?.takeIf { it in setOf("UncaughtExceptionHandler", "ANR", "AppExitInfo", "generic") } ?: "generic"); bool("handled", mechanism); bool("synthetic", mechanism) })
    }

    private fun thread(raw: JsonObject) = buildJsonObject {
        number("id", raw, 0.0, 1e15); listOf("crashed", "current", "main", "daemon").forEach { bool(it, raw) }
        raw["stacktrace"]?.let { element -> (element as? JsonObject)?.let { put("stacktrace", stacktrace(it)) } }
    }

    private fun stacktrace(raw: JsonObject) = buildJsonObject {
        // takeLast keeps the 256 frames at the end of the list.
        put("frames", JsonArray((raw["frames"] as? JsonArray).orEmpty().takeLast(256).mapNotNull { item ->
            val frame = item as? JsonObject ?: return@mapNotNull null
            buildJsonObject {
                copy("module", frame, code); copy("function", frame, code)
                // Directories are cut at either separator, so /src/app/Main.kt becomes Main.kt.
                // Names with other extensions are dropped.
                text(frame, "filename")?.substringAfterLast('/')?.substringAfterLast('\\')?.takeIf { it.matches(Regex("[A-Za-z0-9_$.-]{1,120}\\.(kt|java|c|cpp|h|so)")) }?.let { put("filename", it) }
                number("lineno", frame, 0.0, 1e7); number("colno", frame, 0.0, 1e6); bool("in_app", frame); bool("native", frame)
            }
        }))
    }

    private fun coarseContexts(raw: JsonObject) = buildJsonObject {
        // The OS version may have up to three dot-separated numbers, for example 14 or 14.1.2.
        put("os", buildJsonObject { put("name", "Android"); copy("version", obj(raw, "os"), Regex("[0-9]{1,3}(\\.[0-9]{1,3}){0,2}")) })
        put("device", buildJsonObject { text(obj(raw, "device"), "arch")?.takeIf { it in setOf("arm64-v8a", "armeabi-v7a", "arm64", "aarch64", "x86", "x86_64") }?.let { put("arch", it) }; bool("simulator", obj(raw, "device")) })
    }

    private fun trace(raw: JsonObject, operation: String) = buildJsonObject {
        // The op is always the checked operation, never the raw trace op.
        copy("trace_id", raw, hex); copy("span_id", raw, hex); put("op", operation); text(raw, "status")?.takeIf { it in setOf("ok", "internal_error", "cancelled", "unknown_error") }?.let { put("status", it) }
    }

    /**
     * A session must have started after consent. A failed release inside the builder returns null
     * from session.
     */
    private fun session(raw: JsonObject): JsonObject? {
        if (!afterConsent(raw["started"])) return null
        return buildJsonObject {
            copy("sid", raw, Regex("[a-fA-F0-9-]{32,36}")); copyTimestamp("started", raw); copyTimestamp("timestamp", raw)
            text(raw, "status")?.takeIf { it in setOf("ok", "exited", "crashed", "abnormal", "unhandled") }?.let { put("status", it) }
            bool("init", raw); bool("non_terminating_unhandled_error", raw); number("seq", raw, 0.0, 1e16); number("errors", raw, 0.0, 1e9); number("duration", raw, 0.0, 3.1536e7)
            val sessionRelease = release(obj(raw, "attrs")) ?: return null
            put("attrs", buildJsonObject { put("release", sessionRelease); put("environment", config.environment) })
        }
    }

    /**
     * A missing release key falls back to the configured release. A present value must be a string
     * equal to it or match the release pattern, otherwise the item is dropped.
     */
    private fun release(raw: JsonObject): String? = if (!raw.containsKey("release")) config.safeRelease else text(raw, "release")?.takeIf { it == config.safeRelease || appRelease.matches(it) }
    /**
     * The SDK name and version are fixed values and replace whatever the client reported.
     */
    private fun sdk() = buildJsonObject { put("name", "sentry.java.android"); put("version", "8.58.0") }

    // Accepts epoch seconds or ISO-8601 text; anything older than the consent start is rejected.
    private fun afterConsent(value: JsonElement?): Boolean = runCatching {
        val primitive = value as? JsonPrimitive ?: return false
        // Numbers, and quoted numbers too since doubleOrNull reads the content, count as seconds,
        // so 1.7e9 becomes 1.7e12 ms. Other text must parse as an Instant.
        val millis = primitive.doubleOrNull?.let { it * 1000 } ?: Instant.parse(primitive.content).toEpochMilli().toDouble()
        millis.isFinite() && millis >= consentStartedMillis
    }.getOrDefault(false)

    /**
     * Missing or non-object values become an empty object, so chained lookups never see null.
     */
    private fun obj(json: JsonObject, key: String): JsonObject = json[key] as? JsonObject ?: JsonObject(emptyMap())
    /**
     * Numbers, booleans and JSON null give null, because only JSON strings count as text.
     */
    private fun text(json: JsonObject, key: String): String? = (json[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObjectBuilder.copy(key: String, raw: JsonObject, pattern: Regex) { text(raw, key)?.takeIf { it.matches(pattern) }?.let { put(key, it) } }
    /**
     * String timestamps must pass both the pattern and Instant.parse. Numeric ones must be finite
     * and in [0, 1e11). The original primitive is copied unchanged.
     */
    private fun JsonObjectBuilder.copyTimestamp(key: String, raw: JsonObject) { val value = raw[key] as? JsonPrimitive ?: return; if (value.isString && value.content.matches(timestamp) && runCatching { Instant.parse(value.content) }.isSuccess) put(key, value) else if (!value.isString) value.doubleOrNull?.takeIf { it.isFinite() && it >= 0 && it < 1e11 }?.let { put(key, value) } }
    private fun JsonObjectBuilder.bool(key: String, raw: JsonObject) { (raw[key] as? JsonPrimitive)?.booleanOrNull?.let { put(key, it) } }
    /**
     * Quoted numbers are rejected, and the range is inclusive at both ends, so seq may equal 1e16.
     */
    private fun JsonObjectBuilder.number(key: String, raw: JsonObject, minimum: Double, maximum: Double) { val value = raw[key] as? JsonPrimitive ?: return; value.doubleOrNull?.takeIf { !value.isString && it.isFinite() && it in minimum..maximum }?.let { put(key, value) } }
}

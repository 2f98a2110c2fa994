/*
 * Builds and checks the JSON property payload of telemetry events against a fixed allow-list of
 * keys and values. properties turns typed TelemetryProperties, metadata and an install id into a
 * JsonObject with the seven base keys plus only the optional keys that are set. It returns null
 * when the payload breaks the feature-event rule or the count range. accepts checks a
 * TelemetryWireEvent on its own terms: event name, event id, timestamp, key set and each value's
 * form, plus the same feature-event pairing. Any exception thrown along the way becomes false.
 */
package com.briteto.babylog.telemetry

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object TelemetryPrivacyFilter {
    /**
     * Every accepted payload must contain all of these keys.
     */
    private val baseKeys = setOf(
        "schema_version",
        "environment",
        "app_version",
        "build",
        "os_major",
        "device_family",
        "anonymous_install_id",
    )
    /**
     * Only keys from baseKeys or this set may appear; any other key makes accepts reject the
     * event.
     */
    private val optionalKeys = setOf(
        "record_kind",
        "source",
        "input_method",
        "result",
        "error_code",
        "event_count",
        "entry_id",
        "visit_id",
    )

    fun properties(
        event: TelemetryEvent,
        value: TelemetryProperties,
        metadata: TelemetryMetadata,
        installId: String,
    ): JsonObject? {
        val isFeatureEvent = event == TelemetryEvent.FEATURE_ENTRY_VIEWED || event == TelemetryEvent.FEATURE_ENTRY_OPENED
        // A feature event must carry a visit and any other event must not, so FEATURE_ENTRY_OPENED
        // with a null visit returns null, and so does any other event that has a visit.
        if (isFeatureEvent != (value.visit != null)) return null
        // The range is inclusive, so 100 passes while 101 or -1 yields null rather than a clamped
        // value.
        if (value.eventCount != null && value.eventCount !in 0..100) return null

        return buildJsonObject {
            put("schema_version", 1)
            put("environment", metadata.environment.wire)
            put("app_version", metadata.appVersion)
            put("build", metadata.build)
            put("os_major", metadata.osMajor)
            put("device_family", metadata.deviceFamily.wire)
            put("anonymous_install_id", installId)
            value.recordKind?.let { put("record_kind", it.wire) }
            value.source?.let { put("source", it.wire) }
            value.inputMethod?.let { put("input_method", it.wire) }
            value.result?.let { put("result", it.wire) }
            value.error?.let { put("error_code", it.name) }
            value.eventCount?.let { put("event_count", it) }
            // entry_id and visit_id are always written together, which is the pairing accepts
            // demands of feature events.
            value.visit?.let {
                put("entry_id", it.entry.wire)
                put("visit_id", it.id.toString())
            }
        }
    }

    // Returns true only if the wire event matches the allowed schema in every field.
    fun accepts(event: TelemetryWireEvent): Boolean = runCatching {
        // single throws when no event, or more than one event, has this wire name, and runCatching
        // turns that into false.
        val telemetryEvent = TelemetryEvent.entries.single { it.wire == event.name }
        require(uuidV4(event.eventId))
        // The result is discarded; parsing only serves to throw on a malformed timestamp.
        Instant.parse(event.occurredAt)

        val properties = event.properties
        require(properties.keys.containsAll(baseKeys))
        require(properties.keys.all { it in baseKeys || it in optionalKeys })
        require(properties["schema_version"] == JsonPrimitive(1))
        require(properties.stringValue("environment") in TelemetryEnvironment.entries.map(TelemetryEnvironment::wire))
        val appVersion = properties.stringValue("app_version")
        require(appVersion.length <= 64 && versionPattern.matches(appVersion))
        require(Regex("[0-9]{1,12}").matches(properties.stringValue("build")))
        require(Regex("[0-9]{1,3}").matches(properties.stringValue("os_major")))
        require(properties.stringValue("device_family") in TelemetryDeviceFamily.entries.map(TelemetryDeviceFamily::wire))
        require(uuidV4(properties.stringValue("anonymous_install_id")))

        val constrained = mapOf(
            "record_kind" to TelemetryRecordKind.entries.map(TelemetryRecordKind::wire),
            "source" to TelemetrySource.entries.map(TelemetrySource::wire),
            "input_method" to TelemetryInputMethod.entries.map(TelemetryInputMethod::wire),
            "result" to DiagnosticResult.entries.map(DiagnosticResult::wire),
            "error_code" to DiagnosticError.entries.map(DiagnosticError::name),
            "entry_id" to TelemetryEntry.entries.map(TelemetryEntry::wire),
        )
        // Enum-backed keys are checked only when present; whether entry_id must appear is decided
        // by the feature-event checks below.
        constrained.forEach { (key, allowed) -> if (key in properties) require(properties.stringValue(key) in allowed) }
        properties["event_count"]?.let {
            // A non-primitive value fails the cast and a quoted number fails isString. A fraction
            // such as 1.5 fails toInt, and so does a boolean; each gives false.
            val primitive = it as JsonPrimitive
            require(!primitive.isString)
            require(primitive.content.toInt() in 0..100)
        }
        val isFeatureEvent = telemetryEvent == TelemetryEvent.FEATURE_ENTRY_VIEWED || telemetryEvent == TelemetryEvent.FEATURE_ENTRY_OPENED
        require(isFeatureEvent == ("entry_id" in properties))
        require(isFeatureEvent == ("visit_id" in properties))
        if (isFeatureEvent) require(uuidV4(properties.stringValue("visit_id")))
    }.isSuccess

    /**
     * A missing key or a non-primitive value fails the cast, and a number or boolean fails the
     * require; both end in false inside accepts.
     */
    private fun JsonObject.stringValue(key: String): String {
        val primitive = this[key] as JsonPrimitive
        require(primitive.isString)
        return primitive.content
    }

    /**
     * UUID.toString must reproduce the input exactly, so only the lowercase hyphenated form
     * passes. An uppercase copy of a valid id returns false, as do non-4 versions and non-IETF
     * variants.
     */
    internal fun uuidV4(value: String): Boolean = runCatching {
        val parsed = UUID.fromString(value)
        parsed.version() == 4 && parsed.variant() == 2 && parsed.toString() == value
    }.getOrDefault(false)
}

/*
 * Normalizes a copied feeding record by merging the source JSON with the current form values, then
 * deciding which timing and nursing-detail fields survive. Feedings other than breast milk lose
 * their start/end range and nursing details. For breast feedings, form nursing details are kept
 * when their rounded minutes match duration_min; otherwise they are replaced by one unspecified
 * total or cleared. The start/end range is re-anchored at the given timestamp. It keeps the
 * source's span when that span passes the checks, and otherwise derives the span from
 * duration_min. clearRange and clearDetails write JsonNull over keys that exist and remove keys
 * otherwise.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.mergeCloudJson
import com.briteto.babylog.cloud.model.obj
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlin.math.floor

internal fun normalizeCopiedFeedingTiming(
    source: JsonObject,
    current: JsonObject,
    timestamp: Instant,
): JsonObject {
    // The merged map is changed in place throughout, and each return wraps its current state in a
    // new JsonObject.
    val merged = mergeCloudJson(source, current).toMutableMap()
    val detailsFromForm = current.obj("nursing_details")

    // Only breast-milk feedings keep copied timing; everything else loses its range and nursing details.
    if (JsonObject(merged).feedingKind() != "milk" ||
        (JsonObject(merged).text("feed_type") ?: JsonObject(merged).text("type") ?: "formula") != "breast"
    ) {
        clearRange(source, merged)
        clearDetails(merged)
        return JsonObject(merged)
    }

    val minutes = JsonObject(merged).copiedMinutes()
    val details =
        detailsFromForm?.let { mergeCloudJson(source.obj("nursing_details") ?: buildJsonObject { }, it) }
    val rounded = details?.roundedMinutes()
    val validDetails =
        if (details == null || rounded == minutes) {
            details
        } else {
            val value = minutes?.times(60.0)
            if (minutes == null || minutes <= 0 || value == null || value !in 0.0..604_800.0) {
                null
            } else {
                // On a mismatch the whole duration becomes unspecified seconds with both sides
                // zeroed. For example, duration_min 12 gives 720.0 and sets last_side to null.
                JsonObject(details + mapOf(
                    "left_seconds" to JsonPrimitive(0),
                    "right_seconds" to JsonPrimitive(0),
                    "unspecified_seconds" to JsonPrimitive(value),
                    "last_side" to JsonNull,
                ))
            }
        }
    if (validDetails != null) {
        merged["nursing_details"] = validDetails
    } else {
        clearDetails(merged)
    }

    val sourceStart = source.text("started_at")
    val sourceEnd = source.text("ended_at")
    if (sourceStart == null && sourceEnd == null) {
        // With force, a range key that is absent from source is removed even if current supplied
        // it.
        clearRange(source, merged, force = true)
        return JsonObject(merged)
    }
    val parsedStart = sourceStart?.let { runCatching { parseCloudInstant(it) }.getOrNull() }
    val parsedEnd = sourceEnd?.let { runCatching { parseCloudInstant(it) }.getOrNull() }
    // A source timestamp that is present but unparseable clears the range instead of falling
    // through to the duration-based range.
    if ((sourceStart != null && parsedStart == null) ||
        (sourceEnd != null && parsedEnd == null)
    ) {
        clearRange(source, merged)
        return JsonObject(merged)
    }
    if (parsedStart != null && parsedEnd != null) {
        val duration = Duration.between(parsedStart, parsedEnd)
        // Fractional seconds are kept, so a span of 30 min 15.5 s gives 1815.5.
        val seconds = duration.seconds + duration.nano / 1_000_000_000.0
        val reportedTotal = source.copiedMinutes()
        // The copied range is kept only when the source had nursing details or the range
        // is at least a minute longer than the reported duration.
        val movedReportedTotal =
            source.obj("nursing_details") != null ||
                seconds - (reportedTotal ?: 0) * 60.0 >= 60.0
        if (movedReportedTotal) {
            // Detail seconds must fit inside the span; for example, 1800 s of details within a
            // 1815.5 s span passes.
            val detailSeconds = validDetails?.nursingSeconds()?.sum() ?: minutes?.times(60.0)
            val valid =
                minutes != null &&
                    minutes > 0 &&
                    detailSeconds != null &&
                    detailSeconds <= seconds
            if (valid) {
                try {
                    // The source span is kept but shifted to start at timestamp.
                    merged["started_at"] = JsonPrimitive(timestamp.toString())
                    merged["ended_at"] = JsonPrimitive(timestamp.plus(duration).toString())
                } catch (_: DateTimeException) {
                    clearRange(source, merged)
                } catch (_: ArithmeticException) {
                    clearRange(source, merged)
                }
                return JsonObject(merged)
            }
            clearRange(source, merged)
            return JsonObject(merged)
        }
    }
    // This point is reached when only one source bound exists, or when both exist but the range
    // was not kept. The end is then timestamp plus duration_min, or JsonNull.
    merged["started_at"] = JsonPrimitive(timestamp.toString())
    merged["ended_at"] = if (minutes != null && minutes > 0) {
        try {
            JsonPrimitive(timestamp.plusSeconds(minutes.toLong() * 60L).toString())
        } catch (_: DateTimeException) {
            JsonNull
        } catch (_: ArithmeticException) {
            JsonNull
        }
    } else {
        JsonNull
    }
    return JsonObject(merged)
}

private fun clearRange(
    source: JsonObject,
    merged: MutableMap<String, JsonElement>,
    force: Boolean = false,
) {
    listOf("started_at", "ended_at").forEach { key ->
        if (key in source || (!force && merged.containsKey(key))) {
            merged[key] = JsonNull
        } else {
            merged.remove(key)
        }
    }
}

private fun clearDetails(merged: MutableMap<String, JsonElement>) {
    if (merged.containsKey("nursing_details")) merged["nursing_details"] = JsonNull
}

/**
 * String values are rejected, so "30" gives null, and non-integer numbers also give null through
 * intOrNull.
 */
private fun JsonObject.copiedMinutes(): Int? =
    (this["duration_min"] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull

private val nursingSecondKeys = listOf(
    "left_seconds",
    "right_seconds",
    "unspecified_seconds",
)

// Missing keys count as zero seconds; present but unreadable values become NaN.
private fun JsonObject.nursingSeconds(): List<Double> =
    nursingSecondKeys.map { key ->
        val element = this[key]
        if (element == null) {
            0.0
        } else {
            (element as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull ?: Double.NaN
        }
    }

/**
 * Any side outside 0..604,800 seconds, or any unreadable side, yields 1. The result is never below
 * 1, so zero seconds also rounds to 1.
 */
private fun JsonObject.roundedMinutes(): Int {
    val seconds = nursingSeconds()
    return if (seconds.any { !it.isFinite() || it !in 0.0..604_800.0 }) {
        1
    } else {
        (seconds.sum() / 60.0 + 0.5).let { floor(it).toInt() }.coerceAtLeast(1)
    }
}

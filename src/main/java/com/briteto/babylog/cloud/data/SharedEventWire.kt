/*
 * Builds the JSON bodies and the REST path for saving, deleting and restoring shared baby events,
 * and checks whether an event read back from the server confirms such a change. skippedRecordDates
 * works out which local calendar days an event touches, and both the single-event save body and
 * the restore body embed that list. confirmedSharedMutation compares the returned row against the
 * version, actor and kind of the request, and relies on sameSubmittedUserContent for the
 * field-by-field check of saves.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.cloudJsonValueEquals
import com.briteto.babylog.cloud.model.hasKnownRecordDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun skippedRecordDates(
    event: CloudEvent,
    zone: ZoneId = ZoneId.systemDefault(),
): List<String> {
    // Measurements, vaccines, milestones and events without a known record date contribute no
    // dates at all.
    if (event.type in setOf("measurement", "vaccine", "milestone") || !event.hasKnownRecordDate()) return emptyList()
    if (event.type != "sleep") return listOf(event.timestamp.atZone(zone).toLocalDate().toString())
    val sleepStart = event.data.text("sleep_start")?.parseCloudInstant() ?: event.timestamp
    val sleepEnd = event.data.text("sleep_end")?.parseCloudInstant()
    val firstDay = sleepStart.atZone(zone).toLocalDate()
    if (sleepEnd == null || sleepEnd <= sleepStart) return listOf(firstDay.toString())
    // A sleep counts for every local day it covers; the end instant itself is exclusive.
    val lastDay = sleepEnd.minusNanos(1L).atZone(zone).toLocalDate()
    // Example: a sleep starting 23:00 on day D and ending exactly 00:00 on D+1 yields only D,
    // while an end at 00:01 yields both D and D+1.
    return generateSequence(firstDay) { day -> day.plusDays(1L) }
        .takeWhile { day -> day <= lastDay }
        .map { it.toString() }
        .toList()
}

fun sameSubmittedUserContent(
    desired: CloudEvent,
    actual: CloudEvent,
): Boolean {
    // These server-managed fields are left out of the content comparison; the timestamp is checked
    // separately with a tolerance.
    val retiredColumns = setOf(
        "recorded_by_user_id", "timestamp", "created_at", "updated_at",
        "updated_by_user_id", "version", "deleted_at", "deleted_by_user_id",
    )
    // A gap of up to one microsecond is accepted, so a timestamp stored at microsecond precision
    // still matches.
    if (Duration.between(desired.timestamp, actual.timestamp).abs() > Duration.ofNanos(1_000L)) return false
    // Only keys present in desired are checked, so extra keys in actual are ignored, and an
    // explicit JSON null in desired also matches a missing key.
    return desired.raw.filterKeys { it !in retiredColumns }.all { (key, value) ->
        cloudJsonValueEquals(actual.raw[key], value) || (value == JsonNull && actual.raw[key] == null)
    }
}

fun confirmedSharedMutation(
    eventId: String,
    expectedVersion: Long?,
    actorUserId: String,
    kind: String,
    submitted: CloudEvent?,
    actual: CloudEvent,
    expectedRecordGroupId: String? = null,
): Boolean {
    // The version must be exactly one above the expected version, and a null expected version
    // means a create, so 1 is expected.
    if (
        actual.id != eventId ||
        actual.version != (expectedVersion?.let { it + 1L } ?: 1L) ||
        actual.raw.text("updated_by_user_id") != actorUserId
    ) {
        return false
    }
    return when (kind) {
        "delete" -> actual.deleted
        "restore" -> !actual.deleted
        else -> {
            if (actual.deleted) return false
            // Any kind other than delete or restore needs the submitted event, and a null here
            // throws IllegalArgumentException.
            val submittedEvent = requireNotNull(submitted)
            // With an expected group id, the returned group id must parse and be canonically equal
            // to it, and a create without one must come back with no group id.
            expectedRecordGroupId?.let { expectedId ->
                actual.raw.text("record_group_id")?.let { runCatching { canonicalId(it) }.getOrNull() } ==
                    canonicalId(expectedId)
            } != false &&
                (kind != "create" || expectedRecordGroupId != null || actual.raw.text("record_group_id") == null) &&
                actual.raw.text("recorded_by_user_id") ==
                    submittedEvent.raw.text("recorded_by_user_id") &&
                sameSubmittedUserContent(submittedEvent, actual)
        }
    }
}

fun sharedSingleBabySaveBody(
    event: CloudEvent,
    expectedVersion: Long?,
    includeSkippedRecordDates: Boolean = true,
    zone: ZoneId = ZoneId.systemDefault(),
): String = buildJsonObject {
    put("p_events", buildJsonArray { add(event.raw) })
    // A null expected version is sent as JSON null, not omitted.
    put("p_expected_version", expectedVersion?.let { JsonPrimitive(it) } ?: JsonNull)
    put(
        "p_skipped_record_dates",
        buildJsonArray {
            // When the dates are disabled, the key is still sent, holding an empty array.
            if (includeSkippedRecordDates) {
                skippedRecordDates(event, zone).forEach { add(JsonPrimitive(it)) }
            }
        },
    )
}.toString()

fun sharedDualBabySaveBody(
    events: List<CloudEvent>,
    expectedVersion: Long? = null,
): String = buildJsonObject {
    put(
        "p_events",
        buildJsonArray {
            // Events keep their list order, and this body carries no skipped record dates.
            events.forEach { add(it.raw) }
        },
    )
    put("p_expected_version", expectedVersion?.let { JsonPrimitive(it) } ?: JsonNull)
}.toString()

/**
 * The version filter matches the row only while it is still at expectedVersion, and select=id asks
 * for the ids of the matched rows.
 */
fun sharedDeletePath(babyId: String, eventId: String, expectedVersion: Long): String =
    "/rest/v1/baby_events?baby_id=eq.$babyId&id=eq.$eventId&version=eq.$expectedVersion&select=id"

fun sharedDeleteBody(deletedAt: Instant): String = buildJsonObject {
    // Instant.toString gives an ISO-8601 UTC value.
    put("deleted_at", deletedAt.toString())
}.toString()

fun sharedRestoreBody(
    eventId: String,
    expectedVersion: Long,
    event: CloudEvent,
    zone: ZoneId = ZoneId.systemDefault(),
): String = buildJsonObject {
    put("p_event_id", eventId)
    // Unlike the save body, the version here is never null and the skipped dates are always
    // included.
    put("p_expected_version", expectedVersion)
    put(
        "p_skipped_record_dates",
        buildJsonArray {
            skippedRecordDates(event, zone).forEach { add(JsonPrimitive(it)) }
        },
    )
}.toString()

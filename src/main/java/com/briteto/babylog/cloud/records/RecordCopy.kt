/*
 * Builds a seed for copying an editable, undeleted record onto a chosen day. Measurement, vaccine
 * and milestone copies land at the start of that day. Other types take the current clock time,
 * with seconds dropped when the day is not today. The data is then adapted per type and returned
 * with the editor kind and the notes.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.food.foodReuseData
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun copyForConfirmation(
    event: CloudEvent,
    selectedDay: LocalDate,
    now: Instant,
    zone: ZoneId,
    history: List<CloudEvent>
): RecordCopySeed {
    require(event.editable && !event.deleted)
    val copiedTime = when (event.type) {
        "measurement", "vaccine", "milestone" -> selectedDay.atStartOfDay(zone).toInstant()
        else -> if (selectedDay == now.atZone(zone).toLocalDate()) now else selectedDay.atTime(now.atZone(zone).toLocalTime().withSecond(0).withNano(0)).atZone(zone).toInstant()
    }
    val food = event.type == "feeding" && feedingKind(event.data) == "solid"
    val data = when {
        food -> foodReuseData(event, history, event.babyId, copiedTime)
        event.type == "sleep" -> {
            val start = (event.data.text("sleep_start")?.let(::parseCloudInstant) ?: event.timestamp)
            val end = event.data.text("sleep_end")?.let(::parseCloudInstant)
            // Keeps the original duration, with negative values clamped to zero; on a copy to
            // today the start is now, so any positive duration ends in the future and the end is
            // dropped.
            val adjustedEnd = end?.let { copiedTime.plus(Duration.between(start, it).coerceAtLeast(Duration.ZERO)) }?.takeIf {
                it <= now || selectedDay != now.atZone(zone).toLocalDate()
            }
            buildJsonObject {
                put("sleep_start", copiedTime.toString())
                put("sleep_end", adjustedEnd?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
                // The recorded duration is kept only when an end survives, so an open sleep
                // carries no duration.
                put("actual_duration_min", if (adjustedEnd == null) JsonNull else event.data["actual_duration_min"] ?: JsonNull)
            }
        }
        // Drops the recorded_with_feeding entry from the copied medication data.
        event.type == "medication" -> JsonObject(event.data - "recorded_with_feeding")
        else -> event.data
    }
    // Solid-food copies are given no notes.
    return RecordCopySeed(event.editorKind(), copiedTime, data, event.notes.takeUnless { food })
}

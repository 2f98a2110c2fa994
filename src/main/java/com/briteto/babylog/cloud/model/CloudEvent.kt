/*
 * Wraps one cloud event row and checks it when constructed, throwing if the ids are not UUIDs, a
 * required field or timestamp is missing or unparseable, or the version is not positive. The event
 * type picks which nested "<type>_data" object is read, which time fields inside it are checked,
 * and whether the event counts as editable.
 */
package com.briteto.babylog.cloud.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

data class CloudEvent(
    val raw: JsonObject,
) {
    val id = canonicalId(requireNotNull(raw.text("id")))
    val babyId = canonicalId(requireNotNull(raw.text("baby_id")))
    val type = requireNotNull(raw.text("type"))
    val timestamp = parseCloudInstant(requireNotNull(raw.text("timestamp")))
    val updatedAt = parseCloudInstant(requireNotNull(raw.text("updated_at")))
    /**
     * The version must be a whole number above zero, or construction fails.
     */
    val version = requireNotNull((raw["version"] as? JsonPrimitive)?.longOrNull).also { require(it > 0L) }
    val recordGroupId: String?
        get() = raw.text("record_group_id")?.let { runCatching { canonicalId(it) }.getOrNull() }
    val deleted = raw.text("deleted_at") != null
    val notes = raw.text("notes")

    init {
        // These optional timestamps are parsed only to validate them, and the results are dropped.
        listOf("created_at", "deleted_at").forEach { field ->
            raw.text(field)?.let(::parseCloudInstant)
        }
        val requiredTimes = when (type) {
            "feeding" -> listOf("started_at", "ended_at")
            "sleep" -> listOf("sleep_start", "sleep_end")
            else -> emptyList()
        }
        // data is a getter with no backing field, so reading it here, above its declaration,
        // already sees raw and type.
        requiredTimes.forEach { field ->
            data.text(field)?.let(::parseCloudInstant)
        }
    }

    val data: JsonObject get() = raw.obj("${type}_data") ?: JsonObject(emptyMap())
    /**
     * A deleted event is never editable. A feeding event is editable as milk when feed_type
     * (default "formula") is formula or breast, or when additionalDataEditable accepts it. A
     * diaper event's type defaults to "pee".
     */
    val editable: Boolean
        get() = when {
            deleted -> false
            type == "feeding" -> raw.obj("feeding_data") != null &&
                ((feedingKind(data) == "milk" &&
                    (data.text("feed_type") ?: data.text("type") ?: "formula")
                        in setOf("formula", "breast")) ||
                    additionalDataEditable(type, data))
            type == "diaper" -> raw.obj("diaper_data") != null &&
                (data.text("diaper_type") ?: data.text("type") ?: "pee") in setOf("pee", "poop", "both")
            type == "sleep" -> raw.obj("sleep_data") != null
            type == "medication" -> raw.obj("medication_data") != null && additionalDataEditable(type, data)
            type in growthRecordTypes -> raw.obj("${type}_data") != null && growthDataEditable(type, data)
            type in healthRecordTypes -> raw.obj("${type}_data") != null && healthDataEditable(type, data)
            else -> false
        }
}

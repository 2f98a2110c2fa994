/*
 * CoreEventDraft turns user input into a validated CloudEvent, either a new event or an edit of an
 * existing editable one. event() checks rules at the draft level and overlays the draft's data on
 * the base event's data. It then runs validateData and the shared additional, growth and health
 * validators on the merged result. Finally it writes the type, timestamp, merged data and notes
 * into the base's raw JSON or into a fresh envelope. Each failed check throws
 * IllegalArgumentException through require.
 */
package com.briteto.babylog.cloud.model

import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * When copiedFeedingRange is true, event() accepts only a new feeding. validateData then lets a
 * breast range that starts at the timestamp end after now.
 */
data class CoreEventDraft(
  val type: String,
  val timestamp: Instant,
  val data: JsonObject,
  val notes: String? = null,
  val relatedEventId: String? = null,
  val copiedFeedingRange: Boolean = false
) {
  fun event(
    babyId: String,
    userId: String,
    now: Instant,
    base: CloudEvent? = null,
    id: String = UUID.randomUUID().toString(),
    recordGroupId: String? = null
  ): CloudEvent {
    require(
      type in setOf("feeding", "sleep", "diaper", "medication") +
        growthRecordTypes + healthRecordTypes
    )
    // An edit must target an editable event of the same type and baby.
    require(base == null || (base.editable && base.type == type && base.babyId == babyId))
    // A record group can only be set on a new event, because an edit reuses the base envelope as
    // it is.
    require(recordGroupId == null || base == null)
    require(relatedEventId == null || type == "symptom")
    require(!copiedFeedingRange || (type == "feeding" && base == null))
    // Timestamps up to five minutes past now are accepted.
    require(timestamp <= now.plusSeconds(300))
    // Notes are limited to 120 code points, so a surrogate pair counts once. Notes identical to
    // the base's notes skip the limit.
    require(notes == base?.notes || notes == null || notes.codePointCount(0, notes.length) <= 120)
    // Validation runs on the draft merged over the base data, not on the draft alone.
    val mergedData = mergeCloudJson(base?.data ?: JsonObject(emptyMap()), data)
    // An edit cannot change the feeding kind, for example from milk to solid.
    require(
      base == null ||
        type != "feeding" ||
        base.data.feedingKind() == mergedData.feedingKind()
    )
    validateData(mergedData, now, copiedFeedingRange && base == null)
    validateAdditionalData(type, mergedData, base?.data)
    if (type in growthRecordTypes) validateGrowthData(type, mergedData, base?.data)
    if (type in healthRecordTypes) validateHealthData(type, mergedData, base?.data)
    // For an edit the base's raw JSON is kept, so its id, created_at and version carry over. Only
    // the fields set below are replaced.
    val envelope = base?.raw ?: buildJsonObject {
      put("id", canonicalId(id))
      put("baby_id", canonicalId(babyId))
      put("recorded_by_user_id", canonicalId(userId))
      put("raw_text", "")
      put("source", "manual")
      put("created_at", now.toString())
      put("updated_at", now.toString())
      put("version", 1)
      put("related_event_id", relatedEventId?.let { JsonPrimitive(canonicalId(it)) } ?: JsonNull)
      recordGroupId?.let { put("record_group_id", JsonPrimitive(canonicalId(it))) }
    }
    val fields = envelope.toMutableMap()
    fields["type"] = JsonPrimitive(type)
    fields["timestamp"] = JsonPrimitive(timestamp.toString())
    // The data key follows the type, for example "sleep_data".
    fields["${type}_data"] = mergedData
    fields["notes"] = notes?.let(::JsonPrimitive) ?: JsonNull
    // An omitted related_event_id is written out as an explicit null.
    fields.putIfAbsent("related_event_id", JsonNull)
    val event = CloudEvent(JsonObject(fields))
    // The assembled event must itself be editable, or nothing is returned.
    require(event.editable)
    return event
  }

  private fun validateData(
    data: JsonObject,
    now: Instant,
    projectedCopyRange: Boolean = false
  ) {
    when (type) {
      "feeding" -> {
        require(data.feedingKind() in setOf("milk", "solid", "water"))
        if (data.feedingKind() == "milk") {
          // The feed type is read from feed_type, then from type, and defaults to formula.
          val feedType = data.text("feed_type") ?: data.text("type") ?: "formula"
          require(feedType in setOf("formula", "breast"))
          val amount = (data["amount_ml"] as? JsonPrimitive)?.intOrNull
          val duration = (data["duration_min"] as? JsonPrimitive)?.intOrNull
          // A present, non-null value must parse as an integer, so 12.5 or "abc" is rejected.
          require((data["amount_ml"] == null || data["amount_ml"] == JsonNull || amount != null) &&
            (data["duration_min"] == null || data["duration_min"] == JsonNull || duration != null))
          require(amount == null || amount > 0)
          require(duration == null || duration in 1..1_440)
          // Formula needs an amount. Breast feeding needs an amount or a duration.
          require(amount != null || (feedType == "breast" && duration != null))
          // Nursing details and the start/end range are only checked when this draft sets them.
          if (this.data["nursing_details"] != null && this.data["nursing_details"] != JsonNull) {
            val nursing = requireNotNull(data.obj("nursing_details"))
            val seconds = listOf("left_seconds", "right_seconds", "unspecified_seconds")
              .map {
                // Each of the three counts must be present, finite, and between 0 and 604800
                // seconds.
                requireNotNull((nursing[it] as? JsonPrimitive)?.doubleOrNull).also { value ->
                  require(value.isFinite() && value >= 0.0 && value <= 604_800.0)
                }
              }
            // Nursing details are allowed only on breast feeds, and their total must be positive.
            require(feedType == "breast" && seconds.sum() > 0.0)
          }
          if (this.data.text("started_at") != null || this.data.text("ended_at") != null) {
            val start = data.text("started_at")?.parseCloudInstant()
            val end = data.text("ended_at")?.parseCloudInstant()
            if (projectedCopyRange && feedType == "breast" && start == timestamp) {
              // A copied breast range starting at the draft timestamp may end later than now.
              require(start != null && end?.let { it > start } ?: true)
            } else {
              // Otherwise both ends are required, the end must follow the start, and the end may
              // be at most five minutes past now.
              require(
                start != null && end != null && end > start && !end.isAfter(now.plusSeconds(300))
              )
            }
          }
        }
      }
      "sleep" -> {
        // Without sleep_start, the sleep begins at the draft timestamp.
        val start = data.text("sleep_start")?.parseCloudInstant() ?: timestamp
        val end = data.text("sleep_end")?.parseCloudInstant()
        require(!start.isAfter(now.plusSeconds(300)))
        require(end == null || (end > start && !end.isAfter(now.plusSeconds(300))))
        val actual = (data["actual_duration_min"] as? JsonPrimitive)?.intOrNull
        // An actual duration needs an end and cannot exceed the whole minutes between start and
        // end, so 22:00 to 23:30 allows up to 90.
        require(
          (data["actual_duration_min"] == null || data["actual_duration_min"] == JsonNull || actual != null) &&
            (actual == null || (end != null && actual > 0 &&
              actual <= Duration.between(start, end).toMinutes()))
        )
      }
      "diaper" -> require(
        (data.text("diaper_type") ?: data.text("type") ?: "pee") in setOf("pee", "poop", "both")
      )
      else -> Unit
    }
  }
}

/*
 * Converts supplement reminder preferences to and from a compact JSON array, and decides from
 * server replies whether a supplement reminder should fire. The plan gate checks that the fetched
 * plan is the one the entry names, is not deleted, is at the entry's revision, and is due today
 * under its frequency. The completion gate scans today's medication activities and reports
 * COMPLETE when one already covers the plan. Both gates turn a malformed or unexpected reply into
 * RETRY, so only a well-formed answer yields STALE or COMPLETE.
 */
package com.briteto.babylog.reminders

import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.obj
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpReply
import com.briteto.babylog.cloud.supplements.linkedSupplementPlanId
import com.briteto.babylog.cloud.supplements.hasSupplementPlanLink
import com.briteto.babylog.cloud.model.parseCloudInstant

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Each preference becomes one object with short keys; the time is written with LocalTime.toString
 * so that LocalTime.parse on decode reads it back.
 */
internal fun encodeSupplementReminderPreferences(values: List<SupplementReminderPreference>): String =
    JsonArray(values.map { value ->
        buildJsonObject {
            put("account", value.accountHash)
            put("session", value.sessionHash)
            put("baby", value.babyId)
            put("plan", value.planId)
            put("enabled", value.enabled)
            put("time", value.time.toString())
        }
    }).toString()

/**
 * Any missing key, wrong value type or invalid time throws to the caller, and each constructed
 * preference also runs its own init checks.
 */
internal fun decodeSupplementReminderPreferences(value: String): List<SupplementReminderPreference> {
    val values = Json.parseToJsonElement(value).jsonArray.map { element ->
        val item = element.jsonObject
        // The enabled flag must be a real JSON boolean; a quoted "true" gives null and fails
        // requireNotNull.
        SupplementReminderPreference(
            accountHash = item.getValue("account").jsonPrimitive.content,
            sessionHash = item.getValue("session").jsonPrimitive.content,
            babyId = item.getValue("baby").jsonPrimitive.content,
            planId = item.getValue("plan").jsonPrimitive.content,
            enabled = requireNotNull(item["enabled"]?.jsonPrimitive?.booleanOrNull),
            time = LocalTime.parse(item.getValue("time").jsonPrimitive.content)
        )
    }
    // At most 3000 stored preferences are accepted.
    require(values.size <= 3000)
    // Account, session, baby and plan together form the key, so two entries for the same plan in
    // the same session are rejected.
    require(values.map { listOf(it.accountHash, it.sessionHash, it.babyId, it.planId) }.distinct().size == values.size)
    return values
}

internal fun supplementReminderPlanGate(
    entry: ReminderEntry,
    reply: HttpReply,
    now: Instant,
    zone: ZoneId
): SupplementReminderGate {
    // The 4,194,304-byte (4 MiB) cap is measured on the UTF-8 bytes of the body, not on its
    // character count.
    if (entry.kind != ReminderKind.SUPPLEMENT || reply.status !in 200..299 || reply.body.toByteArray().size > 4_194_304) {
        return SupplementReminderGate.RETRY
    }
    return try {
        val dates = Json.parseToJsonElement(reply.body).jsonArray
        // An empty result means the plan no longer exists, so the reminder is dropped instead of
        // retried.
        if (dates.isEmpty()) return SupplementReminderGate.STALE
        if (dates.size != 1) return SupplementReminderGate.RETRY
        val plan = dates.single().jsonObject
        if (plan.text("id") != entry.resourceId || plan.text("baby_id") != entry.babyId) return SupplementReminderGate.RETRY
        // A reply that leaves out deleted_at entirely is treated as incomplete, while a non-null
        // value means the plan was deleted.
        if (plan["deleted_at"] == null) return SupplementReminderGate.RETRY
        if (plan["deleted_at"] !is JsonNull || plan.text("updated_at")?.parseCloudInstant() != entry.resourceRevision?.parseCloudInstant()) return SupplementReminderGate.STALE
        val today = now.atZone(zone).toLocalDate()
        // Only a reminder scheduled for the current local day in the given zone may fire.
        if (entry.at.atZone(zone).toLocalDate() != today) return SupplementReminderGate.STALE
        val startDate = requireNotNull(plan.text("start_date")).parseCloudInstant().atZone(zone).toLocalDate()
        if (today < startDate) return SupplementReminderGate.STALE
        val frequency = requireNotNull(plan.obj("frequency"))
        // An unknown frequency type gives RETRY rather than STALE.
        when (frequency.text("type")) {
            "daily" -> SupplementReminderGate.ALLOWED
            "everyOtherDay" -> if (ChronoUnit.DAYS.between(startDate, today) % 2 == 0L) SupplementReminderGate.ALLOWED else SupplementReminderGate.STALE
            "weekly" -> {
                // Days are numbered 0 (Sunday) to 6 (Saturday).
                val days = frequency.getValue("days").jsonArray.map { value ->
                    requireNotNull(value.jsonPrimitive.takeUnless { it.isString }?.intOrNull).also {
                        // Day numbers must be JSON numbers, not strings, in the range 0 to 6.
                        require(it in 0..6)
                    }
                }
                // An empty or repeated day list throws, and the catch turns that into RETRY.
                require(days.isNotEmpty() && days.size == days.distinct().size)
                // DayOfWeek numbers Monday 1 to Sunday 7, so % 7 maps Sunday to 0 and leaves
                // Saturday at 6, matching the plan's numbering.
                val timezoneOffset = today.dayOfWeek.value % 7
                if (timezoneOffset in days) SupplementReminderGate.ALLOWED else SupplementReminderGate.STALE
            }
            else -> SupplementReminderGate.RETRY
        }
    } catch (_: Exception) {
        // Parse errors, missing keys and failed require checks all end here.
        SupplementReminderGate.RETRY
    }
}

internal fun supplementReminderCompletionGate(
    entry: ReminderEntry,
    planName: String,
    reply: HttpReply,
    now: Instant,
    zone: ZoneId
): SupplementReminderGate {
    if (reply.status !in 200..299 || reply.body.toByteArray().size > 4_194_304) {
        return SupplementReminderGate.RETRY
    }
    return try {
        val activities = Json.parseToJsonElement(reply.body).jsonArray
        // Replies with more than 1000 activities are not scanned.
        if (activities.size > 1000) return SupplementReminderGate.RETRY
        val today = now.atZone(zone).toLocalDate()
        // The window runs from local midnight to the next local midnight, so a day changed by
        // daylight saving time still has the correct length.
        val start = today.atStartOfDay(zone).toInstant()
        val end = today.plusDays(1).atStartOfDay(zone).toInstant()
        // A missing or non-canonical resource id gives RETRY before any activity is examined.
        val planId = canonicalId(entry.resourceId ?: return SupplementReminderGate.RETRY)
            ?: return SupplementReminderGate.RETRY
        val ids = mutableSetOf<String?>()
        // Every activity is validated, so a malformed later entry still forces a retry.
        val completed = activities.map { element ->
            val activity = element.jsonObject
            // A repeated activity id, after canonicalization, fails the require.
            require(ids.add(canonicalId(requireNotNull(activity.text("id")))))
            // Activities for another baby, of another type or soft-deleted invalidate the whole
            // reply instead of being skipped.
            require(
                activity.text("baby_id") == entry.babyId &&
                    activity.text("type") == "medication" &&
                    activity["deleted_at"] == JsonNull
            )
            val recordedAt = requireNotNull(activity.text("timestamp")).parseCloudInstant()
            require(recordedAt >= start && recordedAt < end)
            val data = requireNotNull(activity.obj("medication_data"))
            val linkedPlanId = data.linkedSupplementPlanId()
            // A linked activity counts only when its plan id matches. An unlinked one counts when
            // the user did not decline the link and its name matches the plan name, ignoring case
            // and outer spaces.
            if (data.hasSupplementPlanLink) {
                linkedPlanId == planId
            } else {
                (data["association_declined"] as? JsonPrimitive)?.booleanOrNull != true &&
                    (data.text("name") ?: "").trim().equals(planName.trim(), ignoreCase = true)
            }
        }.any { it }
        // For example, one matching dose logged this morning gives COMPLETE, and none gives
        // ALLOWED.
        if (completed) SupplementReminderGate.COMPLETE else SupplementReminderGate.ALLOWED
    } catch (_: Exception) {
        SupplementReminderGate.RETRY
    }
}

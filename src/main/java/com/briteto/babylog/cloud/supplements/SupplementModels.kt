/*
 * Supplement helpers cover unit labels, name validation and linking medication events to
 * supplement plans. An explicit regular_medication_id link decides the match on its own. Otherwise
 * the event's normalized name is matched against plans and their stage periods, using reliable
 * effective windows. When no stage matches, the fallback is a sole exact-name plan that has no
 * reliable stages. The same helpers build plan-linked medication drafts, pick one baby's
 * medication events for a local day, and look up to fifteen days ahead for the next reminder.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.model.parseCloudInstant
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

val supplementUnits = listOf("drop", "ml", "mg", "iu", "pill", "packet")

/** Each unit with its label, in the order the unit menu offers them. */
val SUPPLEMENT_UNITS: List<Pair<String, String>> = supplementUnits.map { it to supplementUnitLabel(it) }

/**
 * Matching ignores case and also accepts the Chinese labels as input, so an already-stored label
 * maps to itself; unknown units come back unchanged.
 */
fun supplementUnitLabel(unit: String): String = when (unit.lowercase()) {
    "drop", "滴" -> "滴"
    "ml" -> "mL"
    "mg" -> "mg"
    "iu" -> "IU"
    "pill", "粒" -> "粒"
    "packet", "包" -> "包"
    else -> unit
}

/**
 * Counts Unicode code points, not UTF-16 chars, so 64 emoji pass even though their String length
 * is 128.
 */
fun validSupplementName(name: String): Boolean = name.isNotEmpty() && name.codePointCount(0, name.length) <= 64

/**
 * True whenever the key holds any non-null value, even one that linkedSupplementPlanId rejects,
 * such as a number.
 */
val JsonObject.hasSupplementPlanLink: Boolean
    get() = this["regular_medication_id"]?.let { it !is JsonNull } == true

/**
 * Yields the id only when it is a JSON string that canonicalId accepts without throwing and whose
 * canonical form equals the raw text ignoring case.
 */
fun JsonObject.linkedSupplementPlanId(): String? = (this["regular_medication_id"] as? JsonPrimitive)
    ?.takeIf { it.isString }
    ?.contentOrNull
    ?.let { raw -> runCatching { raw.canonicalId() }.getOrNull()?.takeIf { it.equals(raw, ignoreCase = true) } }
@JvmName("linkedSupplementPlanIdOf") fun linkedSupplementPlanId(data: JsonObject): String? = data.linkedSupplementPlanId()

/**
 * Returns the id of the one plan of the event's baby that the event belongs to, or null when no
 * plan or more than one plan fits.
 */
fun supplementAssociation(event: CloudEvent, metadata: SupplementMetadata, now: Instant = Instant.now()): String? {
    if (event.type != "medication" || event.deleted) return null
    val plans = metadata.plans.filter { it.babyId == event.babyId }
    // An explicit link is final: a malformed id or an id outside this baby's plans gives null
    // rather than falling back to name matching.
    if (event.data.hasSupplementPlanLink) {
        val linkId = event.data.linkedSupplementPlanId() ?: return null
        return plans.singleOrNull { it.id == linkId }?.id
    }
    if ((event.data["association_declined"] as? JsonPrimitive)?.booleanOrNull == true) return null
    val key = supplementAssociationKey(event.data.text("name"))
    // Blank or missing names never match a plan.
    if (key.isEmpty()) return null

    fun stages(plan: SupplementPlan): List<JsonObject> = metadata.periods.filter { period ->
        period.linkedSupplementPlanId() == plan.id && period.text("baby_id") == plan.babyId
    }
    // A stage is reliable only with a start time and boundary_uncertain explicitly false; a
    // missing flag counts as uncertain.
    fun reliable(period: JsonObject): Boolean = period.text("effective_from") != null &&
        (period["boundary_uncertain"] as? JsonPrimitive)?.booleanOrNull == false

    val semanticCandidates = plans.filter { plan ->
        supplementAssociationKey(plan.name) == key || stages(plan).any { supplementAssociationKey(it.text("name")) == key }
    }
    // Each window is half-open: the start is inclusive, the end exclusive, and a stage without
    // effective_to runs until now.
    val matches = semanticCandidates.filter { plan ->
        stages(plan).any { period ->
            reliable(period) &&
                supplementAssociationKey(period.text("name")) == key &&
                event.timestamp >= parseCloudInstant(period.text("effective_from")!!) &&
                event.timestamp < period.text("effective_to")?.let(::parseCloudInstant).let { it ?: now }
        }
    }
    if (matches.size == 1) return matches.single().id
    // Two or more plans with a covering stage are ambiguous, so the event stays unlinked.
    if (matches.isNotEmpty()) return null

    // Pre-schedule data must be exact and the sole candidate. It cannot provide an effective window.
    return semanticCandidates.singleOrNull()?.takeIf { plan ->
        !plan.deleted &&
            event.timestamp >= plan.createdAt &&
            supplementAssociationKey(plan.name) == key &&
            stages(plan).none(::reliable)
    }?.id
}

/**
 * Trimming, NFKC and lowercasing make full-width or differently cased names compare equal; null
 * becomes an empty key.
 */
private fun supplementAssociationKey(value: String?): String =
    Normalizer.normalize(value.orEmpty().trim(), Normalizer.Form.NFKC).lowercase()

fun SupplementPlan.recordDraft(at: Instant = Instant.now()): CoreEventDraft = CoreEventDraft(
    "medication",
    at,
    buildJsonObject {
        put("name", name)
        // A zero, negative or missing amount is stored as JSON null.
        put("amount", amount?.takeIf { it > 0 }?.let(::JsonPrimitive) ?: JsonNull)
        put("unit", unit)
        put("regular_medication_id", id)
    },
)

fun todaySupplementEvents(events: List<CloudEvent>, babyId: String, date: LocalDate, zone: ZoneId): List<CloudEvent> {
    val start = date.atStartOfDay(zone).toInstant()
    // Taking the next day's start in the zone keeps 23- or 25-hour days around DST changes
    // correct.
    val end = date.plusDays(1).atStartOfDay(zone).toInstant()
    return events.filter { it.babyId == babyId && it.type == "medication" && !it.deleted && it.timestamp >= start && it.timestamp < end }
        .sortedWith(compareBy<CloudEvent> { it.timestamp }.thenBy { it.id })
}

fun SupplementPlan.nextReminder(
    setting: SupplementReminderSetting,
    now: Instant,
    zone: ZoneId,
    todayTaken: Boolean,
): Instant? {
    if (!setting.enabled || deleted) return null
    val today = now.atZone(zone).toLocalDate()
    // Checks today plus the next 14 days and returns the first due day whose reminder time is
    // still after now; null if none qualifies.
    return (0L..14L).firstNotNullOfOrNull { offset ->
        val day = today.plusDays(offset)
        // && binds tighter than ||, so only today is skipped when its dose is taken; later days
        // ignore todayTaken.
        if (!due(day, zone) || offset == 0L && todayTaken) return@firstNotNullOfOrNull null
        day.atTime(setting.time).atZone(zone).toInstant().takeIf { it > now }
    }
}

/**
 * A live link (today's dose already recorded) or includeToday = false starts the search tomorrow.
 */
@JvmName("nextReminderOf")
fun nextReminder(
    plan: SupplementPlan,
    setting: SupplementReminderSetting,
    now: Instant,
    zone: ZoneId,
    hasLiveLink: Boolean = false,
    includeToday: Boolean = true,
): Instant? = plan.nextReminder(setting, now, zone, todayTaken = hasLiveLink || !includeToday)

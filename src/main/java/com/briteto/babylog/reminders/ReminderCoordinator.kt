package com.briteto.babylog.reminders

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpReply
import com.briteto.babylog.cloud.supplements.SupplementPlan
import com.briteto.babylog.cloud.supplements.SupplementReminderSetting
import com.briteto.babylog.cloud.supplements.hasSupplementPlanLink
import com.briteto.babylog.cloud.supplements.linkedSupplementPlanId
import com.briteto.babylog.cloud.supplements.nextReminder
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * A null selection becomes an empty set, so it never matches.
 */
fun reminderScheduleScopeMatches(
    kind: ReminderKind,
    selectedBabyId: String?,
    currentIdentity: CloudIdentity?,
    expectedBabyId: String? = null,
    expectedIdentity: CloudIdentity? = null,
): Boolean = reminderScheduleScopeMatches(
    kind = kind,
    activeBabyIds = setOfNotNull(selectedBabyId),
    currentIdentity = currentIdentity,
    expectedBabyId = expectedBabyId,
    expectedIdentity = expectedIdentity,
)

fun reminderScheduleScopeMatches(
    kind: ReminderKind,
    activeBabyIds: Set<String>,
    currentIdentity: CloudIdentity?,
    expectedBabyId: String? = null,
    expectedIdentity: CloudIdentity? = null,
): Boolean {
    // Vaccine and supplement reminders need both an expected baby and an expected identity, or
    // they never match.
    if (kind in setOf(ReminderKind.VACCINE, ReminderKind.SUPPLEMENT) && (expectedBabyId == null || expectedIdentity == null)) return false
    if (activeBabyIds.isEmpty()) return false
    // For other kinds, a null expectation skips that check.
    if (expectedBabyId != null && expectedBabyId !in activeBabyIds) return false
    if (expectedIdentity != null && expectedIdentity != currentIdentity) return false
    return true
}

/**
 * Checks a one-row cloud read before a vaccine reminder fires. Malformed input gives RETRY; STALE
 * comes only from a missing or deleted row, or a changed updated_at.
 */
internal fun vaccineReminderGate(entry: ReminderEntry, response: HttpReply): VaccineReminderGate {
    // Reads a required string field of the returned row.
    fun JsonObject.text(key: String): String {
        val primitive = this[key] as? JsonPrimitive ?: error("invalid_reminder_projection")
        require(primitive.isString)
        return primitive.content
    }

    if (entry.kind != ReminderKind.VACCINE || entry.resourceId == null || entry.resourceRevision == null) {
        return VaccineReminderGate.RETRY
    }
    // Non-2xx replies and bodies over 4 MiB (4,194,304 UTF-8 bytes) are retried without parsing.
    if (response.status !in 200..299 || response.body.toByteArray().size > 4 * 1024 * 1024) {
        return VaccineReminderGate.RETRY
    }
    return try {
        val rows = Json.parseToJsonElement(response.body) as? JsonArray ?: return VaccineReminderGate.RETRY
        // No row means the vaccine record is gone.
        if (rows.isEmpty()) return VaccineReminderGate.STALE
        if (rows.size != 1) return VaccineReminderGate.RETRY
        val row = rows.single() as? JsonObject ?: return VaccineReminderGate.RETRY
        // The UUID round-trip lowercases, so "ABC…" in the row compares equal to the lowercase
        // stored id.
        if (
            UUID.fromString(row.text("id")).toString() != entry.resourceId ||
            UUID.fromString(row.text("baby_id")).toString() != entry.babyId
        ) {
            return VaccineReminderGate.RETRY
        }
        // Parsed before the deletion check, so a bad updated_at retries even for a deleted row.
        val live = parseCloudInstant(row.text("updated_at"))
        when {
            // An absent deleted_at key is treated as malformed; only an explicit JSON null means
            // the row is live.
            row["deleted_at"] == null -> VaccineReminderGate.RETRY
            row["deleted_at"] != JsonNull -> {
                // Parsed only to validate it; a bad timestamp throws and becomes RETRY.
                parseCloudInstant(row.text("deleted_at"))
                VaccineReminderGate.STALE
            }
            live != parseCloudInstant(entry.resourceRevision) -> VaccineReminderGate.STALE
            else -> VaccineReminderGate.ALLOWED
        }
    } catch (_: Exception) {
        VaccineReminderGate.RETRY
    }
}

/**
 * An event links when its explicit plan link equals this plan's id. Without a link, the name must
 * match ignoring case and outer whitespace, and association_declined must not be true.
 */
fun nextSupplementReminder(
    plan: SupplementPlan,
    setting: SupplementReminderSetting,
    events: List<CloudEvent>,
    now: Instant,
    zone: ZoneId,
): Instant? = nextReminder(
    plan = plan,
    setting = setting,
    now = now,
    zone = zone,
    hasLiveLink = events.any { event ->
        if (event.data.hasSupplementPlanLink) return@any linkedSupplementPlanId(event.data) == plan.id
        (event.data.text("name").orEmpty().trim().equals(plan.name.trim(), ignoreCase = true)) &&
            (event.data["association_declined"] as? JsonPrimitive)?.booleanOrNull != true
    },
)

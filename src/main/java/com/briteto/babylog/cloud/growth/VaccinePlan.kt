/*
 * Wraps one vaccine plan JSON object and reads every field when it is built, so a bad record
 * throws instead of yielding a partial plan. Missing required fields fail in requireNotNull and
 * the init checks fail in require, both with IllegalArgumentException. Dates stay Instants until
 * date and windowEnd turn them into local days.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

data class VaccinePlan(val raw: JsonObject) {
    /**
     * Both ids are stored in canonicalId form, not as received.
     */
    val id = requireNotNull(text(raw, "id")).canonicalId()
    val babyId = requireNotNull(text(raw, "baby_id")).canonicalId()
    val name = requireNotNull(text(raw, "name"))
    val plannedAt = parseCloudInstant(requireNotNull(text(raw, "planned_date")))
    /**
     * A missing plan_type becomes window, which editable accepts.
     */
    val planType = text(raw, "plan_type") ?: "window"
    val windowEndAt = text(raw, "window_end_date")?.let(::parseCloudInstant)
    // A quoted dose number is not accepted as a number.
    val doseNumber = (raw["dose_number"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
    val notes = text(raw, "notes")
    val deleted = text(raw, "deleted_at") != null
    /**
     * The wire string is kept unchanged, and updatedAt parses it again on each read.
     */
    val updatedAtWire = requireNotNull(text(raw, "updated_at")).also { parseCloudInstant(it) }

    val updatedAt: Instant get() = parseCloudInstant(updatedAtWire)
    /**
     * Any plan_type other than appointment or window is read-only.
     */
    val editable: Boolean get() = planType in setOf("appointment", "window")
    /**
     * The default zone is the device's, so the same plan can fall on different days in different
     * zones.
     */
    fun date(zone: ZoneId = ZoneId.systemDefault()): LocalDate = plannedAt.atZone(zone).toLocalDate()
    fun windowEnd(zone: ZoneId = ZoneId.systemDefault()): LocalDate? = windowEndAt?.atZone(zone)?.toLocalDate()

    init {
        // Besides being present, name must be a quoted JSON string, not a bare number or boolean.
        require((raw["name"] as? JsonPrimitive)?.isString == true)
        // A dose_number of "2" or 2.5 fails here, but an absent or JSON null value passes.
        require(doseNumber != null || raw["dose_number"] == null || raw["dose_number"] == JsonNull)
        // Optional timestamps are parsed only to validate them.
        text(raw, "created_at")?.let(::parseCloudInstant)
        text(raw, "deleted_at")?.let(::parseCloudInstant)
    }
}

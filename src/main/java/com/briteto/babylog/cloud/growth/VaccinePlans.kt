package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.GrowthVaccineCatalog
import com.briteto.babylog.cloud.model.text

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Local status label of the plan relative to today. */
internal fun VaccinePlan.status(today: LocalDate, zone: ZoneId = ZoneId.systemDefault()): String {
    val date = date(zone)
    return when (planType) {
        "appointment" -> when {
            date < today -> "预约日期已过，请与门诊确认"
            date == today -> "今天已预约"
            // Reached only after today, so this covers tomorrow through seven days ahead.
            date <= today.plusDays(7) -> "近期已预约"
            else -> "已预约"
        }
        "window" -> when {
            today < date -> "尚未进入记录的接种窗口"
            // A window with no recorded end never counts as passed.
            windowEnd(zone)?.let { today > it } == true -> "记录的窗口已过，请与门诊确认"
            else -> "处于记录的接种窗口"
        }
        else -> "已有计划"
    }
}

/** Builds the reminder request for this plan: id, baby id, target date and last update timestamp. */
internal fun VaccinePlan.reminderRequest(
    zone: ZoneId = ZoneId.systemDefault(),
): VaccinePlanReminder = VaccinePlanReminder(id, babyId, date(zone), updatedAt.toString())

/** Reminder time at 09:00 local time; null when deleted, not in the future, or the plan type has no anchor. */
internal fun VaccinePlan.reminderAt(
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): Instant? {
    val anchor = when (planType) {
        "appointment" -> date(zone)
        "window" -> windowEnd(zone)?.minusDays(7)
        else -> null
    } ?: return null
    return anchor.atTime(9, 0).atZone(zone).toInstant().takeIf { !deleted && it > now }
}

/**
 * Whether a recorded vaccine entry matches the plan. Returns false on any
 * conflicting field.
 */
internal fun vaccinePlanMatches(plan: JsonObject, data: JsonObject): Boolean {
    // A missing dose_number counts as JSON null, so a missing value and an explicit null are
    // equal.
    if (plan["dose_number"] ?: JsonNull != data["dose_number"] ?: JsonNull) return false
    text(plan, "product_profile_id")?.let { productProfile ->
        if (productProfile != text(data, "product_profile_id")) return false
    }
    val planText = GrowthVaccineCatalog.exactMatch(text(plan, "name"))
    val requestedCatalog = text(plan, "catalog_vaccine_id")
    val requestedCatalogVaccine = GrowthVaccineCatalog.find(requestedCatalog)
    // If both an exact catalogue title and an explicit catalogue id are present,
    // they must describe one catalogue entry.
    if (requestedCatalog != null && planText != null && requestedCatalogVaccine?.id != planText.id) return false
    // A catalogue id counts only when the name also resolves exactly to that entry; otherwise
    // matching falls back to the name.
    val requested = if (requestedCatalog == null) planText else requestedCatalogVaccine?.takeIf { it.id == planText?.id }
    if (requested != null) {
        // The record's catalogue id wins over its name.
        val recorded = GrowthVaccineCatalog.find(text(data, "catalog_vaccine_id")) ?: GrowthVaccineCatalog.exactMatch(text(data, "name"))
        return recorded?.id == requested.id
    }
    // A blank plan name never matches; names are trimmed and compared ignoring case.
    return text(plan, "name").orEmpty().trim().takeIf { it.isNotEmpty() }?.equals(text(data, "name").orEmpty().trim(), ignoreCase = true) == true
}

internal fun VaccinePlan.recordSeed(): JsonObject = buildJsonObject {
    put("name", name); put("date_known", true); doseNumber?.let { put("dose_number", it) }
    for (key in listOf("catalog_vaccine_id", "product_profile_id")) raw[key]?.let { put(key, it) }
}

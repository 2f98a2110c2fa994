/*
 * Checks an edited vaccine plan and turns it into a JSON object: every field for a new plan, or
 * only the keys that changed when an original is given. All checks run first. Each failure throws
 * IllegalArgumentException through require, with a message for the user. The name and notes limits
 * apply only when those values changed. Dates are written as the instant at the start of that day,
 * in dateZoneId when set or else in the given zone.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.GrowthVaccineCatalog
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.text
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class VaccinePlanDraft(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val doseNumber: Int? = null,
    val plannedDate: LocalDate,
    val planType: String = "window",
    val windowEndDate: LocalDate? = null,
    val notes: String? = null,
    val catalogVaccineId: String? = null,
    val dateZoneId: String? = null,
    val reminderEnabled: Boolean? = null,
) {
    fun patch(
        original: VaccinePlan? = null,
        zone: ZoneId = ZoneId.systemDefault(),
    ): JsonObject {
        // When dateZoneId is set it overrides the zone argument, and ZoneId.of throws
        // DateTimeException on an invalid id.
        val patchZone = dateZoneId?.let { ZoneId.of(it) }
            ?: zone
        canonicalId(id)
        require(original == null || id == original.id)
        require(name.trim().isNotEmpty()) { "请填写疫苗名称" }
        // An unchanged name passes even when longer than 24 code points; code points are counted,
        // so an emoji counts as one character.
        require(original?.name == name || name.trim().codePointCount(0, name.trim().length) <= 24) {
            "疫苗名称请控制在24字以内"
        }
        doseNumber?.let { require(it > 0) { "剂次请填写大于0的整数" } }
        require(planType in setOf("appointment", "window")) { "请选择计划类型" }
        if (planType == "window") {
            // Equal start and end dates pass; an end date on an appointment plan is not checked
            // here and is dropped below.
            windowEndDate?.let { require(!it.isBefore(plannedDate)) { "窗口结束日期不能早于开始日期" } }
        }
        if (original?.notes != notes) {
            notes?.let { require(it.codePointCount(0, it.length) <= 120) { "备注请控制在120字以内" } }
        }

        val effectiveCatalogId = catalogVaccineId?.takeIf { it.isNotBlank() }
        effectiveCatalogId?.let { catalogId ->
            if (catalogId != original?.raw?.text("catalog_vaccine_id")) {
                require(GrowthVaccineCatalog.find(catalogId) != null) {
                    "请重新选择疫苗目录"
                }
            }
        }
        // When both the name and the catalog id match the original, the check that the name
        // matches the catalog entry is skipped.
        val exactCatalogEdit = original != null &&
            name == original.name &&
            effectiveCatalogId == original.raw.text("catalog_vaccine_id")
        if (effectiveCatalogId != null && !exactCatalogEdit) {
            val exact = GrowthVaccineCatalog.exactMatch(name)
            // A missing match also fails, since a null id never equals the non-null catalog id.
            require(exact?.id == effectiveCatalogId) {
                "疫苗名称已修改，请重新选择目录或使用自定义名称"
            }
        }
        val windowEnd = windowEndDate.takeIf { planType == "window" }
        val base = original?.raw ?: JsonObject(emptyMap())
        return buildJsonObject {
            // Only writes fields that differ from the original record.
            fun field(key: String, value: JsonElement) {
                // For a new plan every key is written, with nulls sent as JsonNull.
                if (original == null || base[key] != value) {
                    put(key, value)
                }
            }

            fun optional(key: String, value: String?) {
                field(key, value?.let(::JsonPrimitive) ?: JsonNull)
            }

            // An unchanged name is kept untrimmed; a changed one is trimmed, so " BCG " becomes
            // "BCG".
            field("name", JsonPrimitive(original?.name?.takeIf { it == name } ?: name.trim()))
            field("dose_number", doseNumber?.let { JsonPrimitive(it) } ?: JsonNull)
            field("plan_type", JsonPrimitive(planType))
            // Dates are compared by calendar day in patchZone, so a stored instant on the same day
            // is not rewritten.
            if (original == null || original.date(patchZone) != plannedDate) {
                field("planned_date", JsonPrimitive(plannedDate.atStartOfDay(patchZone).toInstant().toString()))
            }
            if (original == null || original.windowEnd(patchZone) != windowEnd) {
                optional("window_end_date", windowEnd?.atStartOfDay(patchZone)?.toInstant()?.toString())
            }
            // Unchanged notes go through untrimmed; changed notes are trimmed, and blank notes
            // become null.
            val notesValue = if (notes == original?.notes) notes else notes?.trim()?.takeIf { it.isNotEmpty() }
            optional("notes", notesValue)
            optional("catalog_vaccine_id", effectiveCatalogId)
            // A new record always gets null dose and product ids, with source "catalog" when a
            // catalog id is present and "manual" otherwise.
            if (original == null) {
                put("catalog_dose_id", JsonNull)
                put("product_profile_id", JsonNull)
                put("source", if (effectiveCatalogId == null) "manual" else "catalog")
            } else if (effectiveCatalogId != base.text("catalog_vaccine_id")
                || (effectiveCatalogId == null && name != original.name)
            ) {
                // Changing the catalog id, or renaming a plan that has none, clears both catalog
                // links.
                put("catalog_dose_id", JsonNull)
                put("product_profile_id", JsonNull)
            } else if (doseNumber != original.doseNumber) {
                put("catalog_dose_id", JsonNull)
                // The product override is kept when only the dose changed.
            }
        }
    }
}

/*
 * Checks and summarizes the JSON payloads of the three growth record kinds: measurement, vaccine
 * and milestone. validateGrowthData throws IllegalArgumentException through require, and its
 * message is the Chinese prompt for the first rule that fails. growthDataEditable reuses it by
 * validating a record against itself. growthDisplayDetail turns a CloudEvent's data into a short "
 * · "-joined summary.
 */
package com.briteto.babylog.cloud.model

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

val growthRecordTypes = setOf("measurement", "vaccine", "milestone")

/**
 * The preset id lookup is tried first, and an exact title match is the fallback. The result is
 * null when neither finds a catalog entry.
 */
fun milestoneProjectIdentity(data: JsonObject): String? =
    (GrowthMilestoneCatalog.find(data.text("milestone_preset_id"))
        ?: GrowthMilestoneCatalog.exactMatch(data.text("title")))?.id

fun growthDataEditable(type: String, data: JsonObject): Boolean {
    if (type !in growthRecordTypes) return false
    // Passing data as both value and base makes every field equal to its base. So length limits
    // and the measurement choice lists never reject here, and only wrong JSON types, missing
    // required text or numbers, or non-positive measurements make a record uneditable.
    return runCatching { validateGrowthData(type, data, data) }.isSuccess
}

fun validateGrowthData(type: String, value: JsonObject, base: JsonObject?) {
    // Unknown types pass with no checks. growthDataEditable rejects them on its own.
    if (type !in growthRecordTypes) return
    when (type) {
        "measurement" -> {
            // At least one of the three numbers must be present. For example, weight_kg 3.2 alone
            // passes.
            val hasValue = listOf("height_cm", "weight_kg", "head_circumference_cm")
                .any { key -> value.optionalNumber(key) != null }
            require(hasValue) { "请至少填写一项测量值" }
            listOf("height_cm", "weight_kg", "head_circumference_cm").forEach { key ->
                value.optionalNumber(key)?.let { number ->
                    require(number > 0) { "测量值需要大于0" }
                }
            }
            value.validateText(base, type, "measurement_source", 32)
            value.validateText(base, type, "measured_by", 24)
            value.validateText(base, type, "length_height_position", 32)
            // A value unchanged from base is kept even if it is outside the list. Absent or null
            // text is allowed.
            require(
                value["measurement_source"] == base?.get("measurement_source") ||
                    value.text("measurement_source") in setOf(null, "unknown", "home", "hospital", "clinic", "birth")
            ) { "请选择测量来源" }
            require(
                value["length_height_position"] == base?.get("length_height_position") ||
                    value.text("length_height_position") in setOf(null, "recumbent", "standing")
            ) { "请选择测量姿势" }
        }
        "vaccine" -> {
            value.validateText(base, type, "name", 24, required = true)
            value.validateText(base, type, "manufacturer", 40)
            value.validateText(base, type, "batch_number", 32)
            value.validateText(base, type, "catalog_vaccine_id", 120)
            value.validateText(base, type, "product_profile_id", 120)
            // A dose must be absent, JSON null, or a non-string integer above zero. So 2 passes,
            // while "2", 0 and 1.5 fail.
            val dose = value["dose_number"]
            require(
                dose == null ||
                    dose == JsonNull ||
                    (dose is JsonPrimitive && !dose.isString && dose.intOrNull?.let { it > 0 } == true)
            ) { "剂次请填写大于0的整数" }
            value.validateFlag("date_known")
        }
        "milestone" -> {
            value.validateText(base, type, "title", 24, required = true)
            value.validateText(base, type, "milestone_preset_id", 32)
            value.validateText(base, type, "milestone_category", 32)
            value.validateFlag("date_known")
            value.validateFlag("milestone_is_custom")
        }
    }
}

private fun JsonObject.validateText(
    base: JsonObject?,
    type: String,
    key: String,
    maxLength: Int,
    required: Boolean = false,
) {
    val raw = this[key]
    // Numbers, booleans, objects and arrays are rejected here before text() reads the key.
    require(raw == null || raw == JsonNull || (raw as? JsonPrimitive)?.isString == true) { "请检查填写内容" }
    val value = text(key)
    // Only the vaccine name and the milestone title are marked required, so the error message is
    // chosen by type.
    require(!required || !value.isNullOrBlank()) {
        if (type == "vaccine") "请填写疫苗名称" else "请填写里程碑名称"
    }
    // Values left unchanged from the base record skip the length limit.
    require(value == null || raw == base?.get(key) || value.codePointCount(0, value.length) <= maxLength) {
        "填写内容过长，请缩短后保存"
    }
}

private fun JsonObject.validateFlag(key: String) {
    val raw = this[key]
    // Flags must be real JSON booleans, so the string "true" or the number 1 fails.
    require(
        raw == null ||
            raw == JsonNull ||
            (raw is JsonPrimitive && !raw.isString && raw.booleanOrNull != null)
    ) { "请检查日期选项" }
}

/**
 * Missing fields are dropped before joining. For example, a measurement with only weight 3.2 gives
 * "体重 3.2kg", and one with no values gives "". Other types give null, and the note "日期未记录" appears
 * only when date_known is literally false.
 */
fun growthDisplayDetail(event: CloudEvent): String? =
    when (event.type) {
        "measurement" -> listOf(
            event.data.text("height_cm")?.let { "身长/身高 ${it}cm" },
            event.data.text("weight_kg")?.let { "体重 ${it}kg" },
            event.data.text("head_circumference_cm")?.let { "头围 ${it}cm" },
        ).filterNotNull().joinToString(" · ")
        "vaccine" -> listOf(
            event.data.text("name")
                ?: GrowthVaccineCatalog.find(event.data.text("catalog_vaccine_id"))?.name,
            event.data.text("dose_number")?.let { "第${it}剂" },
            if ((event.data["date_known"] as? JsonPrimitive)?.booleanOrNull == false) "日期未记录" else null,
        ).filterNotNull().joinToString(" · ")
        "milestone" -> listOf(
            event.data.text("title"),
            GrowthMilestoneCatalog.categoryLabel(event.data.text("milestone_category")),
            if ((event.data["date_known"] as? JsonPrimitive)?.booleanOrNull == false) "日期未记录" else null,
        ).filterNotNull().joinToString(" · ")
        else -> null
    }

/*
 * Defines the health record kinds and their option lists, checks edited record JSON against the
 * stored record, builds one-line display summaries and grades temperature readings.
 * validateHealthData picks rules by type and calls validateText and validateChoice, which throw
 * through require with a user-facing message. Passing a stored base lets unchanged values through
 * even when they now break a length or option rule. healthDataEditable reuses this check on its
 * own data, and assessHealthTemperature weighs a reading against a method-specific reference and
 * the baby's age.
 */
package com.briteto.babylog.cloud.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Types outside this set pass validateHealthData untouched, but healthDataEditable reports them as
 * not editable.
 */
val healthRecordTypes = setOf("temperature", "symptom", "custom")
const val HEALTH_YOUNG_INFANT_EAR_COPY =
    "6个月以内宝宝耳道较小，耳温读数可能不够准确，可按体温计说明复测。"

/**
 * Each pair is key to label: validation matches the first element, display shows the second.
 */
val healthSymptomOptions = listOf(
    "fever" to "感觉发热", "spitup" to "溢奶", "vomiting" to "呕吐",
    "rash" to "皮疹", "jaundice" to "黄疸", "other" to "其他"
)
val healthTemperatureMethods = listOf("forehead" to "额温", "ear" to "耳温", "armpit" to "腋温")
val healthJaundiceAreas = listOf("face" to "面部", "sclera" to "眼白", "trunk" to "躯干", "limbs" to "四肢")
val healthJaundiceMethods = listOf("visual" to "目测观察", "transcutaneous" to "经皮测量", "serum" to "血清检测", "doctor" to "医生记录")

/**
 * Using data as its own base makes every field equal its stored value, so only structural rules
 * can fail, such as the celsius range, a listed symptom_type, string-typed fields or a blank
 * required text.
 */
fun healthDataEditable(type: String, data: JsonObject): Boolean {
    if (type !in healthRecordTypes) return false
    return runCatching { validateHealthData(type, data, data) }.isSuccess
}

/**
 * Throws IllegalArgumentException on the first failing rule. Base is null for a new record, which
 * makes some fields required and disables the unchanged-value exemptions.
 */
fun validateHealthData(type: String, value: JsonObject, base: JsonObject?) {
    if (type !in healthRecordTypes) return
    when (type) {
        "temperature" -> {
            val celsius = value.optionalNumber("celsius")
            // Celsius is mandatory here, so a missing value or 29.9 fails.
            require(celsius != null && celsius in 30.0..45.0) { "体温请填写30–45°C之间的数值" }
            value.validateChoice(base, type, "measure_method", healthTemperatureMethods, required = true)
        }
        "symptom" -> {
            value.validateText(base, type, "symptom_type", 32, required = true)
            require(healthSymptomOptions.any { it.first == value.text("symptom_type") }) { "暂不支持编辑这类症状" }
            // When editing, the symptom type must stay as stored.
            require(base == null || value["symptom_type"] == base["symptom_type"]) { "请保留原症状类型，其他症状可另记一笔" }
            value.optionalNumber("celsius")?.let { require(it in 30.0..45.0) { "体温请填写30–45°C之间的数值" } }
            value.validateChoice(base, type, "measure_method", healthTemperatureMethods)
            if (value.text("symptom_type") == "jaundice") {
                // The jaundice measurement method is required only when creating.
                value.validateChoice(base, type, "measurement_method", healthJaundiceMethods, required = base == null)
                val bilirubinValue = value.optionalNumber("bilirubin_value")
                // True only when both the bilirubin value and its unit match the stored JSON
                // elements.
                val unchangedBilirubin =
                    base != null && value["bilirubin_value"] == base["bilirubin_value"] && value["bilirubin_unit"] == base["bilirubin_unit"]
                // A unit is required only for a new or changed value, so sending a changed value
                // of 12.5 without a unit fails.
                value.validateChoice(
                    base,
                    type,
                    "bilirubin_unit",
                    listOf("mg/dL" to "mg/dL", "umol/L" to "µmol/L"),
                    required = bilirubinValue != null && !unchangedBilirubin,
                    message = "请确认胆红素单位",
                )
                bilirubinValue?.let {
                    require(it > 0.0) { "胆红素数值需要大于0" }
                    require(unchangedBilirubin || value.text("bilirubin_unit") in setOf("mg/dL", "umol/L")) { "请确认胆红素单位" }
                }
                // An absent or JsonNull areas field is allowed. Otherwise it must be an array made
                // only of strings.
                value["observation_areas"]?.takeUnless { it is JsonNull }?.let { areas ->
                    require((areas as? JsonArray)?.all { it is JsonPrimitive && it.isString } == true) { "请检查观察部位" }
                }
                value.validateText(base, type, "doctor_notes", 120)
            }
        }
        "custom" -> {
            value.validateText(base, type, "title", 24, required = true)
            value.validateText(base, type, "value", 40)
        }
    }
}

private fun JsonObject.validateText(
    base: JsonObject?,
    type: String,
    field: String,
    max: Int,
    required: Boolean = false,
) {
    // The field may be absent, JsonNull or a string primitive. A number is rejected even if it
    // looks valid.
    require(this[field].let { it == null || it == JsonNull || it is JsonPrimitive && it.isString }) { "请检查填写内容" }
    val value = text(field)
    if (required) require(!value.isNullOrBlank()) { if (type == "custom") "请填写自定义事件标题" else "请选择症状类型" }
    // An unchanged stored value is accepted even if it exceeds the limit.
    require(value == null || this[field] == base?.get(field) || value.codePointCount(0, value.length) <= max) { "填写内容过长，请缩短后保存" }
}

private fun JsonObject.validateChoice(
    base: JsonObject?,
    type: String,
    field: String,
    options: List<Pair<String, String>>,
    required: Boolean = false,
    message: String = "请选择测量方式",
) {
    // A choice field must also be a string of at most 32 code points.
    validateText(base, type, field, 32)
    val value = text(field)
    // An unknown value is only accepted when it is unchanged from the stored record.
    require(!(required || value != null) || value in options.map { it.first } || (base != null && base[field] == this[field])) { message }
}

/**
 * Returns the field's text only when it reads as a number. A read that throws yields null.
 */
private fun healthDisplayDetailNumber(event: CloudEvent, key: String): String? =
    runCatching { event.data.optionalNumber(key) }.getOrNull()?.let { event.data.text(key) }

private fun healthDisplayDetailMethod(event: CloudEvent): String? =
    healthTemperatureMethods.find { it.first == event.data.text("measure_method") }?.second

/**
 * Unknown types give null. Known types fall back to a generic label when they have nothing to
 * show.
 */
fun healthDisplayDetail(event: CloudEvent): String? = when (event.type) {
    "temperature" -> listOf(
        healthDisplayDetailNumber(event, "celsius")?.let { "$it°C" },
        healthDisplayDetailMethod(event),
    ).filterNotNull().joinToString(" · ").ifBlank { "体温记录" }
    "symptom" -> {
        val type = event.data.text("symptom_type")
        val title = healthSymptomOptions.find { it.first == type }?.second ?: "症状记录"
        // The temperature appears only for fever, and the method appears only when that
        // temperature is present.
        val numbers = listOfNotNull(
            title,
            healthDisplayDetailNumber(event, "celsius")?.let { "$it°C" }.takeIf { type == "fever" },
            healthDisplayDetailMethod(event).takeIf { type == "fever" && healthDisplayDetailNumber(event, "celsius") != null },
        ).toMutableList()
        if (type == "jaundice") {
            val value = healthDisplayDetailNumber(event, "bilirubin_value")
            val unit = event.data.text("bilirubin_unit")
            healthDisplayDetailNumber(event, "bilirubin_value")?.also {
                // An unrecognised unit hides the number and shows a generic recorded note.
                val text = when (unit) {
                    "mg/dL" -> "胆红素 $value mg/dL"
                    "umol/L" -> "胆红素 $value µmol/L"
                    else -> "胆红素数值已记录"
                }
                numbers.add(text)
            }
        }
        numbers.joinToString(" · ")
    }
    "custom" -> listOf(event.data.text("title")?.takeIf { it.isNotBlank() }, event.data.text("value")?.takeIf { it.isNotBlank() })
        .filterNotNull().joinToString(" · ").ifBlank { "自定义记录" }
    else -> null
}

fun assessHealthTemperature(
    celsius: Double?,
    method: String?,
    babyBirthDate: String?,
    measuredAt: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
): HealthTemperatureAssessment? {
    // Returns null for a missing or non-finite reading, or for a method that is not listed.
    if (celsius == null || !celsius.isFinite() || healthTemperatureMethods.none { it.first == method }) return null
    val birth = babyBirthDate?.let {
        // A date-only string means start of day in zone. Anything else goes to parseCloudInstant.
        // A failed parse leaves birth null, which turns off both age checks.
        runCatching { if (it.matches(Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}"""))) LocalDate.parse(it).atStartOfDay(zone).toInstant() else parseCloudInstant(it) }.getOrNull()
    }
    // A 37.8 armpit reading reaches its 37.5 reference, while the same ear reading stays below
    // 38.0.
    val reference = if (method == "armpit") 37.5 else 38.0
    val level = when {
        celsius >= reference && youngerThan(birth, measuredAt, zone, 3) -> HealthTemperatureLevel.YOUNG_INFANT_REACHES_REFERENCE
        celsius >= reference -> HealthTemperatureLevel.REACHES_REFERENCE
        else -> HealthTemperatureLevel.BELOW_REFERENCE
    }
    // The ear caution applies under six months, independent of the level.
    return HealthTemperatureAssessment(level, method == "ear" && youngerThan(birth, measuredAt, zone, 6))
}

/**
 * Measurements before birth count as not younger. The month arithmetic runs in the zone's
 * calendar, so an end-of-month birth clamps to the shorter month's last day.
 */
private fun youngerThan(birth: java.time.Instant?, measuredAt: java.time.Instant, zone: ZoneId, months: Long) =
    birth != null && measuredAt >= birth && measuredAt < birth.atZone(zone).plusMonths(months).toInstant()

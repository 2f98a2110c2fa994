/*
 * Wraps one supplement plan JSON object and reads its fields when it is built, so a missing or
 * malformed required field throws IllegalArgumentException right away. due decides whether the
 * plan applies on a local date. It does this by turning start_date into a date in the given zone
 * and checking the frequency rule from that date on. Deleted or non-editable plans are never due.
 * doseLabel and frequencyLabel turn the amount, unit and frequency into display text.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.obj
import com.briteto.babylog.cloud.model.optionalNumber
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

data class SupplementPlan(val raw: JsonObject) {
    val id = canonicalId(requireNotNull(raw.text("id")))
    val babyId = canonicalId(requireNotNull(raw.text("baby_id")))
    val name = requireNotNull(raw.text("name"))
    val amount = raw.optionalNumber("amount")
    val unit = requireNotNull(raw.text("unit"))
    val frequency = requireNotNull(raw.obj("frequency"))
    val frequencyType = requireNotNull(frequency.text("type"))

    // Weekdays are 0 (Sunday) to 6 (Saturday).
    val weekdays = (frequency["days"] as? JsonArray)?.map {
        // Each day must be a non-string integer, so a quoted "1", a fraction or a null throws; a
        // missing days array gives an empty set.
        requireNotNull((it as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.intOrNull)
    }?.toSet().orEmpty()
    val anchor = requireNotNull(raw.text("start_date")).parseCloudInstant()
    val createdAt = requireNotNull(raw.text("created_at")).parseCloudInstant()
    val revision = requireNotNull((raw["history_revision"] as? JsonPrimitive)?.longOrNull)
    val deleted = raw.text("deleted_at") != null

    init {
        require(name.isNotBlank() && revision >= 0)
        require(amount == null || amount >= 0.0)
        // updated_at and deleted_at are parsed here only so that a malformed timestamp fails
        // construction.
        requireNotNull(raw.text("updated_at")).parseCloudInstant()
        raw.text("deleted_at")?.parseCloudInstant()
    }

    /**
     * Only the three known types count, and weekly also needs a non-empty set of days within 0..6;
     * any other plan is never reported due.
     */
    val editable: Boolean
        get() = frequencyType in setOf("daily", "everyOtherDay", "weekly") &&
            (frequencyType != "weekly" || (weekdays.isNotEmpty() && weekdays.all { it in 0..6 }))

    fun due(date: LocalDate, zone: ZoneId): Boolean {
        if (deleted || !editable) return false
        val start = anchor.atZone(zone).toLocalDate()
        // The comparison is on local dates, so a plan whose start falls late in the day is due for
        // that whole day.
        if (date < start) return false
        return when (frequencyType) {
            "daily" -> true
            "everyOtherDay" -> ChronoUnit.DAYS.between(start, date) % 2 == 0L
            "weekly" -> date.dayOfWeek.value % 7 in weekdays
            else -> false
        }
    }

    val doseLabel: String
        get() = amount?.let {
            // Whole amounts drop the decimal part: 2.0 prints as 2, while 2.5 stays 2.5.
            val number = if (it % 1.0 == 0.0) it.toLong().toString() else it.toString()
            "$number ${supplementUnitLabel(unit)}"
        } ?: "未记录用量"

    val frequencyLabel: String get() = when (frequencyType) {
        "daily" -> "每天"
        "everyOtherDay" -> "隔天"
        "weekly" -> "每周${weekdays.sorted().joinToString("、") { "日一二三四五六"[it].toString() }}"
        else -> "已有频率"
    }

    override fun toString(): String = "SupplementPlan(contents=redacted)"
}

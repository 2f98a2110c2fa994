/*
 * Checks a new or edited supplement draft and builds the JSON object that saves it. snapshot
 * validates name, amount, unit, frequency, weekdays and both times against `now`, with "today"
 * taken in the draft's own zone. It then picks a start anchor and lays the new fields over the
 * original plan's raw JSON, so keys this code does not set carry over unchanged.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.model.canonicalId
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class SupplementDraft(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val amount: Double? = null,
    val unit: String = "drop",
    val frequencyType: String = "daily",
    val weekdays: Set<Int> = emptySet(),
    val anchorDate: LocalDate,
    val effectiveAt: Instant,
    val zoneId: String,
    val anchorChanged: Boolean = false,
    val reminder: SupplementReminderSetting = SupplementReminderSetting(),
    val effectiveIsNow: Boolean = false,
) {
    /**
     * Prints no field values, so names and amounts stay out of logs and messages.
     */
    override fun toString(): String = "SupplementDraft(contents=redacted)"
    fun snapshot(original: SupplementPlan? = null, now: Instant = Instant.now()): JsonObject {
        canonicalId(id)
        val zone = ZoneId.of(zoneId)
        // An original plan may only be passed for the draft with the same id.
        require(original == null || original.id == id)
        val normalizedName = name.trim()
        require(validSupplementName(normalizedName)) { "名称请填写1至64个字" }
        amount?.let { require(it.isFinite() && it > 0) { "用量请填写大于0的数字，或留空" } }
        require(unit.isNotBlank() && unit.length <= 64) { "请选择用量单位" }
        require(frequencyType in setOf("daily", "everyOtherDay", "weekly")) { "请选择记录频率" }
        if (frequencyType == "weekly") {
            require(weekdays.isNotEmpty() && weekdays.all { it in 0..6 }) { "请至少选择一天" }
        }
        // The anchor date is compared with today's date in the draft's zone, not the device zone.
        require(!anchorDate.isAfter(now.atZone(zone).toLocalDate())) { "起算日不能晚于今天" }
        require(!effectiveAt.isAfter(now)) { "生效时间不能晚于现在" }
        // A changed anchor is allowed only when both the original and the draft are
        // every-other-day.
        require(!anchorChanged || original?.frequencyType == "everyOtherDay" && frequencyType == "everyOtherDay")
        // The stored anchor is kept when the frequency type is unchanged and the anchor was not
        // edited; otherwise it is the draft date at midnight in its zone.
        val anchor = if (original != null &&
            original.frequencyType == frequencyType &&
            !anchorChanged
        ) {
            original.anchor
        } else {
            anchorDate.atStartOfDay(zone).toInstant()
        }
        val raw = original?.raw ?: emptyMap()
        // The new fields are on the right of the map plus, so they replace same-named keys from
        // the raw original.
        return JsonObject(
            raw + buildJsonObject {
                put("name", normalizedName)
                put("amount", amount?.let(::JsonPrimitive) ?: JsonNull)
                put("unit", unit)
                put(
                    "frequency",
                    JsonObject(
                        (original?.frequency ?: emptyMap()).minus("days") +
                            buildJsonObject {
                                put("type", frequencyType)
                                if (frequencyType == "weekly") {
                                    put("days", JsonArray(weekdays.sorted().map(::JsonPrimitive)))
                                }
                            },
                    ),
                )
                put("start_date", anchor.toString())
            },
        )
    }
}

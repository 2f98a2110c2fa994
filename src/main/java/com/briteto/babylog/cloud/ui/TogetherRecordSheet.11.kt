package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.mergeCloudJson
import com.briteto.babylog.cloud.records.additionalRecordPatch
import com.briteto.babylog.cloud.records.milkPatch
import com.briteto.babylog.ui.friendlyRecordTime
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

private fun buildParticipantDraft(
    mode: TogetherDualRecordMode,
    participant: TogetherTargetOption,
    timestamp: Instant,
    notes: String,
    now: Instant,
    feed: FeedingFormSpec,
    diaper: Pair<String, JsonObject>,
): CoreEventDraft {
    val existing = buildJsonObject { }
    val draft = when (mode) {
        TogetherDualRecordMode.FEEDING -> when (feed.method) {
            "bottle", "formula" -> {
                require(feed.amount.isNotBlank()) { "请填写奶量" }
                // Blank input was already rejected with its own message. Here " 120 " passes, but
                // "0", "-5", "1.5" and "2001" all fail.
                val amount = feed.amount.trim().toIntOrNull()?.takeIf { it in 1..2000 }
                    ?: throw IllegalArgumentException("奶量请填写1到2000之间的正整数")
                val patch = milkPatch(
                    existing,
                    if (feed.method == "formula") "formula" else "breast",
                    amount.toString(),
                    "",
                    null,
                    now,
                )
                CoreEventDraft(
                    eventType = "feeding",
                    occurredAt = timestamp,
                    payload = mergeCloudJson(existing, patch),
                    notes = notes,
                )
            }
            "direct" -> {
                require(feed.minutes.isNotBlank()) { "请填写亲喂时长" }
                // 1440 is 24 × 60, so one feed can be at most a full day.
                val minutes = feed.minutes.trim().toIntOrNull()?.takeIf { it in 1..1440 }
                    ?: throw IllegalArgumentException("亲喂时长请填写1到1440之间的正整数")
                val patch = milkPatch(existing, "breast", "", minutes.toString(), null, now)
                CoreEventDraft(
                    eventType = "feeding",
                    occurredAt = timestamp,
                    payload = mergeCloudJson(existing, patch),
                    notes = notes,
                )
            }
            "water" -> {
                val patch = additionalRecordPatch(
                    "water",
                    existing,
                    feed.amount,
                    "",
                    "",
                    "",
                    emptyList(),
                    feed.waterPreset,
                )
                // With Map plus, the right side wins, so these three keys replace any the water
                // patch already set.
                val payload = JsonObject(
                    mergeCloudJson(existing, patch) + mapOf(
                        "feed_type" to JsonPrimitive("water"),
                        "feeding_kind" to JsonPrimitive("water"),
                        "date_known" to JsonPrimitive(true),
                    ),
                )
                CoreEventDraft(
                    eventType = "feeding",
                    occurredAt = timestamp,
                    payload = payload,
                    notes = notes,
                )
            }
            else -> throw IllegalArgumentException("请选择喂养类型")
        }
        TogetherDualRecordMode.DIAPER -> {
            val (type, body) = diaper
            // Only a pure "pee" change is refused for a poop-only baby. "poop" and "both" still go
            // through.
            if (participant.state.diaperScope == "poop_only" && type == "pee") {
                throw IllegalArgumentException("该宝宝已设为只记便便，不能记录纯尿湿")
            }
            val payload = when (type) {
                "pee" -> JsonObject(mapOf("diaper_type" to JsonPrimitive("pee")))
                else -> JsonObject(body.filterValues { it != JsonNull }.toMutableMap().apply {
                    put("diaper_type", JsonPrimitive(type))
                }.toMap())
            }
            CoreEventDraft(
                eventType = "diaper",
                occurredAt = timestamp,
                payload = payload,
                notes = notes,
            )
        }
    }
    // Builds the event only to run its checks; the draft itself is what gets returned.
    draft.event(participant.baby.id, "00000000-0000-0000-0000-000000000002", now)
    return draft
}

private fun friendlyValidationMessage(error: Exception): String {
    // Kotlin's require() without a message throws IllegalArgumentException with text starting
    // "Failed requirement", so bare checks, such as those run by event(), get this time-limit
    // hint, while checks given their own text keep it.
    if (error is IllegalArgumentException && error.message?.startsWith("Failed requirement") == true) {
        return "请检查填写内容，记录时间不能晚于现在5分钟"
    }
    return error.message?.takeIf { it.isNotBlank() } ?: "请检查填写内容"
}

private fun feedingSpecLabel(spec: FeedingFormSpec): String = when (spec.method) {
    "bottle" -> spec.amount.trim().takeIf { it.isNotEmpty() }?.let { "母乳瓶喂 $it mL" } ?: "母乳瓶喂"
    "direct" -> spec.minutes.trim().takeIf { it.isNotEmpty() }?.let { "亲喂 $it 分钟" } ?: "亲喂"
    "formula" -> spec.amount.trim().takeIf { it.isNotEmpty() }?.let { "配方奶 $it mL" } ?: "配方奶"
    "water" -> spec.amount.trim().takeIf { it.isNotEmpty() }?.let { "喝水 $it mL" } ?: "喝水"
    else -> "喂养"
}

private fun diaperTypeLabel(type: String): String = when (type) {
    "pee" -> "尿尿"
    "poop" -> "便便"
    "both" -> "都有"
    else -> "换尿布"
}

private fun buildTogetherDualSummary(
    mode: TogetherDualRecordMode,
    options: List<TogetherTargetOption>,
    selectedOptions: List<TogetherTargetOption>,
    dualSelected: Boolean,
    separateTime: Boolean,
    sharedTime: String,
    firstTime: String,
    secondTime: String,
    separateContent: Boolean,
    sharedFeed: FeedingFormSpec,
    firstFeed: FeedingFormSpec,
    secondFeed: FeedingFormSpec,
    sharedDiaper: String,
    firstDiaper: String,
    secondDiaper: String,
    today: LocalDate,
): String {
    if (selectedOptions.isEmpty()) return mode.title
    if (!dualSelected) {
        // When not dual, exactly one baby must be selected, or single() throws.
        val one = selectedOptions.single()
        // This needs at least two options. Any baby that is not the second one gets the first
        // baby's time and content.
        val isSecond = one.baby.id == options[1].baby.id
        val content = when (mode) {
            TogetherDualRecordMode.FEEDING -> feedingSpecLabel(if (separateContent) (if (isSecond) secondFeed else firstFeed) else sharedFeed)
            TogetherDualRecordMode.DIAPER -> diaperTypeLabel(if (separateContent) (if (isSecond) secondDiaper else firstDiaper) else sharedDiaper)
        }
        val time = if (separateTime) (if (isSecond) secondTime else firstTime) else sharedTime
        return "$content · ${one.baby.name} · ${friendlyRecordTime(time, togetherEditTime, today)}"
    }
    val babyScope = "${options[0].baby.name}、${options[1].baby.name}"
    val timeScope = if (separateTime) "分别设置时间" else "相同时间"
    if (!separateContent) {
        val content = when (mode) {
            TogetherDualRecordMode.FEEDING -> feedingSpecLabel(sharedFeed)
            TogetherDualRecordMode.DIAPER -> diaperTypeLabel(sharedDiaper)
        }
        return "$content · $babyScope · $timeScope"
    }
    val firstText = when (mode) {
        TogetherDualRecordMode.FEEDING -> feedingSpecLabel(firstFeed)
        TogetherDualRecordMode.DIAPER -> diaperTypeLabel(firstDiaper)
    }
    val secondText = when (mode) {
        TogetherDualRecordMode.FEEDING -> feedingSpecLabel(secondFeed)
        TogetherDualRecordMode.DIAPER -> diaperTypeLabel(secondDiaper)
    }
    // For example: "A 配方奶 120 mL、B 亲喂 15 分钟 · 分别设置时间".
    return "${options[0].baby.name} $firstText、${options[1].baby.name} $secondText · $timeScope"
}

fun togetherRecordKindLabel(kind: String): String = when (kind) {
    "feeding" -> "喂奶"
    "diaper" -> "换尿布"
    "temperature" -> "体温"
    "medication" -> "补剂 & 药品"
    "vaccine" -> "疫苗接种"
    "milestone" -> "里程碑"
    "measurement" -> "身体测量"
    "sleep" -> "睡眠"
    "solid" -> "辅食"
    "water" -> "喝水"
    "symptom" -> "症状观察"
    "jaundice" -> "黄疸"
    "custom" -> "自定义记录"
    else -> "记录"
}

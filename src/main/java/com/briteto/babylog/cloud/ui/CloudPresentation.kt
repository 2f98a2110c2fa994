/*
 * Turns cloud events, whose details sit in a loosely typed JSON `data` object chosen by `type`,
 * into Chinese titles, care categories and one-line summaries, and maps failures and ages to
 * display text. The timeline summary calls `displayDetail`, which either hands off to the growth
 * and health helpers or to the private feeding, sleep and diaper formatters. A second path
 * converts between cloud events and local `Record`s. `basicRecord` accepts only events whose data
 * fits the few `Record` fields. `cloudDraft` writes a `Record` back with just those keys, so
 * refusing richer events is what keeps their extra fields from being lost.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.food.hasRecordedFoodReaction
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.SolidFoodCatalog
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.growthDisplayDetail
import com.briteto.babylog.cloud.model.growthRecordTypes
import com.briteto.babylog.cloud.model.hasKnownRecordDate
import com.briteto.babylog.cloud.model.healthDisplayDetail
import com.briteto.babylog.cloud.model.healthRecordTypes
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.domain.DiaperKind
import com.briteto.babylog.domain.MilkKind
import com.briteto.babylog.domain.Record
import com.briteto.babylog.domain.RecordKind
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.displayMeasurement
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Returns null when the key is missing, holds an object or array, or holds JSON null; a number
 * comes back as its text, which is why counts such as `water_ml` can be read with this helper.
 */
private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Null also when the primitive does not parse as an Int, for example 12.5.
 */
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

/**
 * The `when` has no else branch, so any new `CloudFailure` case needs its own message here before
 * this compiles.
 */
fun CloudFailure.message(): String =
    when (this) {
        CloudFailure.VERIFICATION_REQUIRED -> "需要联网核对访问权限。未同步记录已保留，核对完成前暂不显示或发送。"
        CloudFailure.AUTH_REQUIRED -> "登录已失效，请重新登录。"
        CloudFailure.FORBIDDEN -> "目前没有操作权限，请刷新宝宝列表。"
        CloudFailure.NETWORK -> "暂时无法连接，请检查网络后重试。"
        CloudFailure.CONFLICT -> "这条记录已在其他设备修改，请刷新后重新查看。"
        CloudFailure.DUPLICATE_MILESTONE -> "这项里程碑已记录，可在成长页查看和编辑。"
        CloudFailure.REJECTED -> "记录未保存，请检查填写内容。"
        CloudFailure.SCOPE_RESET -> "宝宝数据已发生变化，请刷新后重新操作。"
        CloudFailure.CAPACITY -> "本次加载已达到上限，可返回最新记录后重试；待同步修改会保留。"
        CloudFailure.INVALID_RESPONSE -> "暂时无法读取数据，请稍后重试。"
        CloudFailure.STORAGE -> "本机数据暂时无法安全读写。请保留应用数据，重新打开后重试；未确认保存的内容不会显示为已同步。"
    }

/**
 * Returns null for a birth date in the future. For example, 2023-01-15 to 2024-03-20 is 1 year, 2
 * months and 5 days, which shows as "1岁2个月" because days are dropped once years appear; 2024-01-10
 * to 2024-03-20 shows as "2个月10天"; the same day shows as "0天".
 */
fun babyAgeText(birth: LocalDate, today: LocalDate): String? {
    if (today < birth) return null
    val period = Period.between(birth, today)
    return when {
        period.years > 0 ->
            "${period.years}岁${period.months.takeIf { it > 0 }?.let { "${it}个月" } ?: ""}"

        period.months > 0 ->
            "${period.months}个月${period.days.takeIf { it > 0 }?.let { "${it}天" } ?: ""}"

        else -> "${period.days}天"
    }
}

/**
 * Hours 22 to 4, and any value outside 0..23, fall through to the late-night greeting.
 */
fun timeOfDayGreeting(hour: Int): String =
    when {
        hour in 5..11 -> "早上好"
        hour in 12..13 -> "中午好"
        hour in 14..17 -> "下午好"
        hour in 18..21 -> "晚上好"
        else -> "夜深了"
    }

private fun CloudEvent.feedingDetail(): String {
    val kind = feedingKind(data)
    // When neither type key is present, solid and water keep their kind, and every other kind is
    // treated as formula.
    val feedType =
        data.string("feed_type")
            ?: data.string("type")
            ?: if (kind in setOf("solid", "water")) kind else "formula"
    if (kind == "solid") {
        val foods =
            (data["food_items"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.text("name") }
                .orEmpty()
        // Only the first four food names are listed. Six foods show as "a、b、c、d 等6种". A known
        // amount preset shows its label, and any other amount text is shown as stored.
        return listOf(
            foods.take(4).joinToString("、").takeIf { it.isNotBlank() }
                ?.let { if (foods.size > 4) "$it 等${foods.size}种" else it },
            data.string("amount_description")?.let(SolidFoodCatalog::amountPreset)?.label
                ?: data.string("amount_description"),
            "附有反应记录".takeIf { hasRecordedFoodReaction(data) }
        ).filterNotNull().joinToString(" · ").ifBlank { "辅食记录" }
    }
    if (kind == "water") {
        return listOf(
            data.string("water_ml")?.let { "${it}毫升" },
            data.string("amount_description")
        ).filterNotNull().joinToString(" · ").ifBlank { "喝水记录" }
    }
    val base = when (feedType) {
        "formula" -> "配方奶"
        "breast" -> "母乳"
        else -> "奶类记录"
    }
    // Bottle amount and nursing minutes are both listed when both are present.
    val amount = data.int("amount_ml")?.let { "瓶喂${it}毫升" }
    val minutes = data.int("duration_min")?.let { "亲喂${it}分钟" }
    val durations = listOfNotNull(amount, minutes)
    // Per-side seconds that are not finite or not positive are skipped, and fractions are
    // truncated, so 125.7 becomes "左侧 2分5秒". If every side is skipped, the result is an empty
    // string, which is dropped below.
    val nursing = (data["nursing_details"] as? JsonObject)
        ?.let { details ->
            listOf(
                "left_seconds" to "左侧",
                "right_seconds" to "右侧",
                "unspecified_seconds" to "未分侧"
            ).mapNotNull { (key, label) ->
                (details[key] as? JsonPrimitive)?.doubleOrNull
                    ?.takeIf { it.isFinite() && it > 0 }
                    ?.toLong()
                    ?.let { "$label ${it / 60}分${it % 60}秒" }
            }.joinToString(" · ")
        }
    // For example, a breast feed with `duration_min` 15 and `left_seconds` 300 shows as "母乳 ·
    // 亲喂15分钟 · 左侧 5分0秒".
    return (listOf(base) + durations + listOfNotNull(nursing.orEmpty().takeIf { it.isNotBlank() }))
        .joinToString(" · ")
}

/**
 * An unreadable or missing `sleep_start` falls back to the event timestamp, and a missing or
 * unreadable `sleep_end` is shown as still sleeping.
 */
private fun CloudEvent.sleepDetail(): String {
    val start =
        data.string("sleep_start")?.let(::parseCloudInstant)
            ?: timestamp
    val end = data.string("sleep_end")?.let(::parseCloudInstant)
    if (end == null) return "${start.sleepDetailTime()}入睡 · 还在睡"
    // A stored net duration wins and is labelled 净睡眠. Otherwise the span is computed, with a
    // negative span clamped to zero. For example, 22:00 to 06:30 gives 510 minutes, shown as
    // "8小时30分钟".
    val minutes = data.int("actual_duration_min")
        ?: Duration.between(start, end).toMinutes().toInt().coerceAtLeast(0)
    return "${start.sleepDetailTime()} → ${end.sleepDetailTime()} · ${
        if (data.int("actual_duration_min") != null) "净睡眠" else "睡眠"
    }${minutes / 60}小时${minutes % 60}分钟"
}

private fun Instant.sleepDetailTime(): String = ParentDateText.shortDateTime(this)

private fun CloudEvent.diaperDetail(): String {
    val changeType = data.string("diaper_type") ?: data.string("type") ?: "pee"
    val typeText = when (changeType) {
        "pee" -> "尿湿"
        "poop" -> "便便"
        "both" -> "尿湿和便便"
        else -> "尿布记录"
    }
    // Values come from three scalar keys plus the `contents` array. Each is looked up in
    // `diaperLabels`, and unknown values share one generic label. `distinct` then shows that label
    // once, however many unknown values there are.
    val detailValues = listOfNotNull(
        data.string("consistency"),
        data.string("texture"),
        data.string("color")
    ) + ((data["contents"] as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        ?: emptyList())
    return buildList {
        add(typeText)
        addAll(detailValues.map { diaperLabels[it] ?: "其他已保存标签" }.distinct())
    }.joinToString(" · ")
}

/**
 * Feeding events are split by `feedingKind`, so solid food and water get their own titles; any
 * unrecognised type is titled 其他记录.
 */
fun CloudEvent.displayTitle(): String =
    when (type) {
        "feeding" -> when (feedingKind(data)) {
            "solid" -> "辅食"
            "water" -> "喝水"
            else -> "喂养"
        }
        "sleep" -> "睡眠"
        "diaper" -> "尿布"
        "bath" -> "洗澡"
        "measurement" -> "身体测量"
        "vaccine" -> "疫苗"
        "temperature" -> "体温"
        "medication" -> "补剂 & 药品"
        "symptom" -> "症状观察"
        "milestone" -> "成长里程碑"
        "custom" -> "自定义记录"
        else -> "其他记录"
    }

/**
 * Follows the same type split as `displayTitle`; measurements count as growth.
 */
fun CloudEvent.careCategory(): CareCategory =
    when (type) {
        "feeding" -> when (feedingKind(data)) {
            "solid" -> CareCategory.SOLID_FOOD
            "water" -> CareCategory.WATER
            else -> CareCategory.FEED
        }
        "diaper" -> CareCategory.DIAPER
        "bath" -> CareCategory.BATH
        "sleep" -> CareCategory.SLEEP
        "vaccine" -> CareCategory.VACCINE
        "temperature" -> CareCategory.TEMPERATURE
        "symptom" -> CareCategory.SYMPTOM
        "medication" -> CareCategory.MEDICATION
        "measurement" -> CareCategory.GROWTH
        "milestone" -> CareCategory.MILESTONE
        else -> CareCategory.OTHER
    }

/**
 * Growth and health sets are checked first, so for any type in those sets the specific branches
 * further down are never reached.
 */
fun CloudEvent.displayDetail(): String =
    when {
        type in growthRecordTypes ->
            growthDisplayDetail(this) ?: "已保存的记录"

        type in healthRecordTypes ->
            healthDisplayDetail(this) ?: "已保存的记录"

        type == "feeding" -> feedingDetail()
        type == "sleep" -> sleepDetail()
        type == "diaper" -> diaperDetail()
        type == "temperature" ->
            data.string("celsius")?.let { "体温 ${it}℃" } ?: "体温记录"
        // For example, amount "5" with unit "drop" shows as "5滴"; an amount with no unit shows as
        // the bare number.
        type == "medication" -> listOf(
            data.string("name"),
            data.string("amount")?.let { "$it${medicationUnitLabel(data.string("unit"))}" }
        ).filterNotNull().joinToString(" · ").ifBlank { "补剂或用药记录" }
        type == "measurement" -> listOfNotNull(
            data.string("height_cm")?.let { "身长${displayMeasurement(it)}厘米" },
            data.string("weight_kg")?.let { "体重${displayMeasurement(it)}千克" },
            data.string("head_circumference_cm")?.let {
                "头围${displayMeasurement(it)}厘米"
            }
        ).joinToString(" · ").ifBlank { "身体测量记录" }
        type == "vaccine" -> data.string("name") ?: "疫苗记录"
        type == "milestone" || type == "custom" ->
            data.string("title") ?: "已保存的记录"
        else -> "已保留原记录，完整详情可在 iOS 查看。"
    }

/**
 * Known unit codes get display forms, an unknown unit is shown as stored, and null becomes empty.
 */
fun medicationUnitLabel(unit: String?): String =
    when (unit) {
        "ml" -> "mL"
        "mg" -> "mg"
        "drop" -> "滴"
        "iu" -> "IU"
        "pill" -> "粒"
        "packet" -> "包"
        else -> unit.orEmpty()
    }

fun CloudEvent.hasTimelineDate(): Boolean = hasKnownRecordDate()

/**
 * Deleted events short-circuit before any detail is built.
 */
fun CloudEvent.compactTimelineSummary(): String {
    if (deleted) return "这条记录已删除"
    val detail = displayDetail()
    return when {
        // The prefix is skipped when the detail already starts with it. The fallback "喝水记录" stays
        // unchanged, while "120毫升" becomes "喝水 120毫升".
        type == "feeding" && feedingKind(data) == "water" ->
            if (detail.startsWith("喝水")) detail else "喝水 $detail"
        type == "feeding" && feedingKind(data) == "solid" ->
            if (detail.startsWith("辅食")) detail else "辅食：$detail"
        // Wraps the detail in full-width brackets, for example "换尿布（尿湿 · 金黄）".
        type == "diaper" -> "换尿布（$detail）"
        type == "temperature" || type == "medication" || type == "custom" || type == "symptom" ->
            "${displayTitle()} · $detail"
        else -> detail
    }
}

/**
 * Built from alternating key and label tokens split on spaces, then paired by `chunked(2)`. A
 * label containing a space, or an odd token count, shifts every later pair, and a trailing single
 * token fails to destructure.
 */
private val diaperLabels =
    "little 量少 normal 正常量 mushy 稀糊状 watery 水样 thick 粘稠 soft 软条状 hard 干硬 pellet 羊粪蛋 tarry 柏油样 golden 金黄 yellowGreen 黄绿 brownYellow 棕黄 brown 棕褐 brownGreen 棕绿 deepGreen 深绿 black 墨绿/黑 darkRed 暗红 grayWhite 灰白 milkCurds 奶瓣 foam 泡沫 mucus 粘液 blood 带血 sourSmell 酸臭 meconium 胎便 transitionalStool 过渡便 yellowSeedy 黄色颗粒便"
        .split(" ")
        .chunked(2)
        .associate { (key, label) -> key to label }

/**
 * The `when` over `RecordKind` has no else branch, so any new kind must be mapped here.
 */
fun Record.cloudDraft(
    original: CloudEvent? = null
): CoreEventDraft {
    val type =
        when (kind) {
            RecordKind.FEED -> "feeding"
            RecordKind.DIAPER -> "diaper"
            RecordKind.SLEEP -> "sleep"
        }
    // Keep the cloud timestamp when the start time was not edited locally.
    val eventTime =
        original?.takeIf { it.basicRecord()?.start == start }
            ?.timestamp
            ?: start
    // Only the keys below are written, which is why `basicRecord` refuses events carrying any
    // other detail. Any milk kind other than breast milk is written as formula, and diaper kinds
    // other than dirty or mixed are written as pee.
    val data =
        buildJsonObject {
            when (kind) {
                RecordKind.FEED -> {
                    put(
                        "feed_type",
                        if (milkKind == MilkKind.BREAST_MILK) "breast" else "formula"
                    )
                    put("amount_ml", milkMl)
                }
                RecordKind.DIAPER ->
                    put(
                        "diaper_type",
                        when (diaperKind) {
                            DiaperKind.DIRTY -> "poop"
                            DiaperKind.MIXED -> "both"
                            else -> "pee"
                        }
                    )
                RecordKind.SLEEP -> {
                    put("sleep_start", start.toString())
                    // An ongoing sleep with no end writes JSON null for `sleep_end`.
                    put("sleep_end", end?.toString())
                }
            }
        }
    return CoreEventDraft(
        type = type,
        timestamp = eventTime,
        data = data,
        notes = note.ifBlank { null }
    )
}

// Only editable events with short notes and simple data map onto a local record.
fun CloudEvent.basicRecord(): Record? {
    // Note length is counted in code points rather than UTF-16 units, so an emoji counts as one of
    // the 120 allowed.
    if (!editable || (notes ?: "").codePointCount(0, (notes ?: "").length) > 120) return null
    return when (type) {
        "feeding" -> {
            // Nursing minutes, per-side details and explicit start or end times cannot be held by
            // `Record`, and would be lost on save.
            if (
                feedingKind(data) != "milk" ||
                data.int("duration_min") != null ||
                data["nursing_details"] is JsonObject ||
                data.string("started_at") != null ||
                data.string("ended_at") != null
            ) return null
            // A milk feed without an integer amount cannot become a `Record`.
            val amount = data.int("amount_ml") ?: return null
            val feedType = data.string("feed_type") ?: data.string("type")
            // Both `createdAt` and `updatedAt` take the cloud `updatedAt`.
            Record(
                id,
                babyId,
                RecordKind.FEED,
                timestamp,
                milkMl = amount,
                milkKind = if (feedType == "breast") {
                    MilkKind.BREAST_MILK
                } else {
                    MilkKind.FORMULA
                },
                note = notes ?: "",
                createdAt = updatedAt,
                updatedAt = updatedAt
            )
        }

        "diaper" -> {
            // Record and cloudDraft carry only diaper_type, so a change with stool details is
            // refused here; editing it locally would drop those fields on save.
            if (
                data.string("consistency") != null ||
                data.string("texture") != null ||
                data.string("color") != null ||
                data["contents"] is JsonArray
            ) return null
            // A missing type becomes wet, matching the pee default used for display.
            val changeType = data.string("diaper_type") ?: data.string("type")
            Record(
                id,
                babyId,
                RecordKind.DIAPER,
                timestamp,
                diaperKind = when (changeType) {
                    "poop" -> DiaperKind.DIRTY
                    "both" -> DiaperKind.MIXED
                    else -> DiaperKind.WET
                },
                note = notes ?: "",
                createdAt = updatedAt,
                updatedAt = updatedAt
            )
        }

        "sleep" -> {
            // A stored net duration has no `Record` field, and a sleep with no readable end is
            // refused on the next line.
            if (data.int("actual_duration_min") != null) return null
            val end = data.string("sleep_end")?.let(::parseCloudInstant) ?: return null
            // The record starts at `sleep_start` when it is present. This is the start that
            // `cloudDraft` compares against to decide whether to keep the cloud timestamp.
            val start = data.string("sleep_start")?.let(::parseCloudInstant) ?: timestamp
            Record(
                id,
                babyId,
                RecordKind.SLEEP,
                start,
                end = end,
                note = notes ?: "",
                createdAt = updatedAt,
                updatedAt = updatedAt
            )
        }

        else -> null
    }
}

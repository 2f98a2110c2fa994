/*
 * Builds the home screen status from a baby's loaded cloud events and formats the shared time
 * texts. homeStatus filters events by baby, deletion and time, limits the feeding and diaper data
 * to the loaded range while older history is still missing, finds any ongoing sleep and the last
 * wake, and packs everything into a HomeStatus. It also raises the flags that tell the cards a
 * value may lie in unloaded history. compactTimeAgo, durationText and homeGreeting turn times and
 * dates into short labels, and sleepWakeDraft builds the record that ends an ongoing sleep.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.records.BasicStatsCalculator
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

data class HomeStatus(
    val feed: FeedStatus, val sleep: SleepStatus, val diaper: DiaperStatus,
    val olderUnloaded: Boolean = false,
    val todayIncomplete: Boolean = false,
    val sleepStateUnknown: Boolean = false,
) {
    /**
     * Each unknown flag is true only when older history is unloaded and nothing was found in the
     * loaded range, so the missing value may exist in older data.
     */
    val feedUnknown: Boolean get() = olderUnloaded && feed.last == null
    val lastWakeUnknown: Boolean get() = olderUnloaded && sleep.lastWake == null
    val diaperUnknown: Boolean get() = olderUnloaded && diaper.last == null
}

/**
 * A linked map keeps this order, so the flags returned for a diaper follow it, not the order of
 * the record's contents.
 */
private val diaperFlags: LinkedHashMap<String, DiaperFlag> = linkedMapOf(
    "blood" to DiaperFlag("带血", true),
    "milkCurds" to DiaperFlag("奶瓣", false),
    "mucus" to DiaperFlag("粘液", false),
    "foam" to DiaperFlag("泡沫", false),
)

fun compactTimeAgo(then: Instant, now: Instant): String {
    // Negative gaps clamp to zero; example: 135 minutes gives "2时15分前" and 3000 minutes gives
    // "2天前".
    val minutes = Duration.between(then, now).toMinutes().coerceAtLeast(0)
    return when {
        minutes < 1 -> "刚刚"
        minutes < 60 -> "${minutes}分钟前"
        minutes < 1440 -> {
            val rest = minutes % 60
            val hours = minutes / 60
            if (rest > 0) "${hours}时${rest}分前" else "${hours}时前"
        }
        else -> "${minutes / 1440}天前"
    }
}

fun durationText(minutes: Int): String {
    // Example: 125 gives "2小时5分", 120 gives "2小时", and negative input gives "0分钟".
    val total = minutes.coerceAtLeast(0)
    if (total < 60) return "${total}分钟"
    val rest = total % 60
    return if (rest == 0) "${total / 60}小时" else "${total / 60}小时${rest}分"
}

/** 纪念日优先，其次农历节日（[lunarMonthDay] 为农历月/日），再次公历节日，最后按时段问候。 */
fun homeGreeting(birth: LocalDate?, today: LocalDate, hour: Int, lunarMonthDay: Pair<Int, Int>? = null): String {
    if (birth != null && !today.isBefore(birth)) {
        val period = Period.between(birth, today)
        // `days` counts whole calendar days for the 100-day check, while `period` supplies years,
        // months and days for the monthly and yearly ones; birth 2024-01-10 reaches 100 days on
        // 2024-04-19.
        val days = Duration.between(birth.atStartOfDay(), today.atStartOfDay()).toDays()
        if (days == 0L) return "欢迎来到世界"
        if (period.years == 0 && period.months == 1 && period.days == 0) return "满月快乐"
        if (days == 100L) return "百天快乐"
        if (period.years == 0 && period.months == 6 && period.days == 0) return "半岁快乐"
        if (period.years >= 1 && period.months == 0 && period.days == 0) return "生日快乐"
    }
    // A null lunar date never matches, so the lunar checks are skipped.
    if (lunarMonthDay == 1 to 1) return "春节快乐"
    if (lunarMonthDay == 8 to 15) return "中秋快乐"
    return when (today.monthValue to today.dayOfMonth) {
        1 to 1 -> "新年快乐"
        6 to 1 -> "儿童节快乐"
        12 to 25 -> "圣诞快乐"
        else -> timeOfDayGreeting(hour)
    }
}

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Taking the later instant keeps the home clock from stepping back when the ticked time runs ahead
 * of the wall clock.
 */
fun homeClock(ticked: Instant, wallClock: Instant): Instant = maxOf(ticked, wallClock)

fun homeStatus(
    babyId: String,
    events: List<CloudEvent>,
    now: Instant,
    zone: ZoneId,
    birth: LocalDate?,
    olderUnloaded: Boolean = false,
    /** 已加载数据的起点；缺省取事件中最早的时间。 */
    loadedFrom: Instant? = events.minOfOrNull { it.timestamp },
    openSleep: CloudEvent? = null,
    openSleepKnown: Boolean = false,
): HomeStatus {
    // Events up to 300 seconds after `now` are still kept.
    val active = events.filter { !it.deleted && it.babyId == babyId && !it.timestamp.isAfter(now.plusSeconds(300)) }
    val olderGapPending = olderUnloaded && active.isNotEmpty()
    // While the older gap is pending, only events at or after `loadedFrom` stay; with a null
    // `loadedFrom` none do.
    val safe = if (olderGapPending) active.filter { loadedFrom != null && !it.timestamp.isBefore(loadedFrom) } else active
    // Stats cover one day, and any failure falls back to zero totals below.
    val stats = runCatching { BasicStatsCalculator.calculate(babyId, safe, 1, now, zone, birth).days.lastOrNull() }.getOrNull()
    val feeding = homeFeedingStatus(safe, now, zone)

    // Sleep uses `active`, not `safe`, so an ongoing sleep that started before `loadedFrom` is
    // still found.
    val sleepEvents = active.filter { it.type == "sleep" }
    val extraOpenSleep = openSleep?.takeIf {
        !it.deleted && it.babyId == babyId && it.type == "sleep" && it.data.str("sleep_end") == null
    }
    // Among all open sleeps, including the one passed in, the latest start wins.
    val ongoing = (sleepEvents.filter { it.data.str("sleep_end") == null } + listOfNotNull(extraOpenSleep))
        .maxByOrNull { it.timestamp }
    // Unparsable or future end times are dropped, and with a pending gap a wake before
    // `loadedFrom` becomes null.
    val lastSleepEnd = sleepEvents.mapNotNull { event -> event.data.str("sleep_end")?.let { runCatching { parseCloudInstant(it) }.getOrNull() } }
        .filter { !it.isAfter(now) }.maxOrNull().takeIf { !olderGapPending || (it != null && loadedFrom != null && !it.isBefore(loadedFrom)) }

    val latestDiaper = safe.filter { it.type == "diaper" }.maxByOrNull { it.timestamp }
    val yesterdayStart = now.atZone(zone).toLocalDate().minusDays(1).atStartOfDay(zone).toInstant()
    // Example: at 09:00 on 05-10 with data loaded from 05-09 06:00, loading begins after
    // yesterday's midnight, so today is marked incomplete.
    val yesterdayGapPending = olderGapPending && (loadedFrom == null || !loadedFrom.isBefore(yesterdayStart))

    val contents = latestDiaper?.data?.get("contents") as? JsonArray ?: JsonArray(emptyList())
    // Non-string entries in `contents` are ignored.
    val anomalies = contents.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()

    // A missing or unparsable `sleep_start` falls back to the event timestamp.
    val ongoingStart = ongoing?.let { event -> event.data.str("sleep_start")?.let{ s -> runCatching { parseCloudInstant(s)}.getOrNull() } ?: event.timestamp }
    return HomeStatus(
        feeding,
        SleepStatus(ongoing, ongoingStart, lastSleepEnd, stats?.sleepMinutes ?: 0),
        DiaperStatus(
            latestDiaper?.timestamp,
            stats?.diaperChanges ?: 0,
            (stats?.poopDiapers ?: 0),
            diaperFlags.filterKeys { it in anomalies }.values.toList(),
        ),
        olderGapPending,
        yesterdayGapPending,
        olderGapPending && ongoing == null && !openSleepKnown,
    )
}

/**
 * The draft keeps the sleep's type, timestamp and notes, but its data holds only `sleep_end`;
 * other data fields of the ongoing event are not carried over.
 */
fun sleepWakeDraft(ongoing: CloudEvent, end: Instant): CoreEventDraft {
    return CoreEventDraft(
        "sleep",
        ongoing.timestamp,
        buildJsonObject { put("sleep_end", end.toString()) },
        ongoing.notes,
    )
}

/*
 * Turns cloud events and precomputed statuses into the text shown on the home screen's feeding and
 * sleep cards. homeFeedingStatus filters feeding events, finds the latest effective feeding time
 * for each kind and sums today's bottle amounts and nursing minutes into a FeedStatus.
 * feedCardTitle and feedCardSecondary then render that status, and homeUsesMealLanguage switches
 * the solid-food wording by the baby's age. sleepCardPresentation builds a review, asleep or awake
 * card from a SleepStatus. Every function takes `now` and `zone` as arguments instead of reading a
 * clock, so its result depends only on its inputs.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.hasKnownRecordDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.records.isMilkFeeding
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/// The last feeding ignores water records and future records. Today's totals
/// cover the calendar day of `now` in `zone`, up to `now`.
fun homeFeedingStatus(
    events: List<CloudEvent>,
    now: Instant,
    zone: ZoneId,
): FeedStatus {
    // Deleted events, events of other types and events without a known record date are dropped
    // before both the latest-time and the today-total steps.
    val f = events.filter { it.type == "feeding" && !it.deleted && it.hasKnownRecordDate() }
    // End time if recorded, otherwise the start; null if it lies in the future or before the start.
    fun effectiveTime(e: CloudEvent): Instant? {
        if (e.timestamp > now) return null
        val ended = text(e.data, "ended_at")?.let(::parseCloudInstant) ?: e.timestamp
        // An end before the start or after `now` drops the event from the latest-time lookups, but
        // it still counts in today's totals, which use `f`.
        return ended.takeIf { it >= e.timestamp && it <= now }
    }
    // Events are paired with their effective time so the per-kind maxima below compare end times,
    // not start times.
    val effective = f.mapNotNull { event -> effectiveTime(event)?.let { event to it } }
    val latestFeed = effective.filter { feedingKind(it.first.data) != "water" }.maxOfOrNull { it.second }
    val latestMilk = effective.filter { isMilkFeeding(it.first.data) }.maxOfOrNull { it.second }
    val latestSolid = effective.filter { feedingKind(it.first.data) == "solid" }.maxOfOrNull { it.second }
    val latest = listOfNotNull(latestFeed, latestMilk, latestSolid).maxOrNull()
    // The kind is chosen only when one side is strictly latest: a milk and a solid feeding both
    // ending at 08:00 tie and give UNKNOWN, as does a latest feeding that is neither milk nor
    // solid.
    val kind = when {
        latest == null -> HomeFeedingKind.UNKNOWN
        latestMilk == latest && latestSolid != latest -> HomeFeedingKind.MILK
        latestSolid == latest && latestMilk != latest -> HomeFeedingKind.SOLID
        else -> HomeFeedingKind.UNKNOWN
    }
    val date = now.atZone(zone).toLocalDate()
    val start = date.atStartOfDay(zone).toInstant()
    val end = date.plusDays(1).atStartOfDay(zone).toInstant()
    // Today's events are chosen by start timestamp in the half-open window [local midnight, next
    // midnight), and also capped at `now`.
    val today = f.filter { it.timestamp >= start && it.timestamp < end && it.timestamp <= now }
    val milk = today.filter { isMilkFeeding(it.data) }
    // Milk feedings with no numeric amount are skipped, so the bottle flag is false unless at
    // least one amount was read.
    val amounts = milk.mapNotNull { it.feedingNumber("amount_ml") }
    // `feed_type` is read first and `type` is only the fallback.
    val breastMinutes = milk.filter { (text(it.data, "feed_type") ?: text(it.data, "type")) == "breast" }
        .mapNotNull { it.feedingNumber("duration_min") }
    return FeedStatus(
        latest, amounts.sum(), breastMinutes.sum(), kind, latestMilk,
        latestSolid, today.count { feedingKind(it.data) == "solid" },
        amounts.isNotEmpty(), breastMinutes.isNotEmpty(),
    )
}

/// Reads a numeric field as an Int; quoted string values are not accepted.
private fun CloudEvent.feedingNumber(key: String): Int? {
    val primitive = data[key] as? JsonPrimitive ?: return null
    if (primitive.isString) return null
    // Non-integer content, such as 120.5, also gives null.
    return primitive.intOrNull
}

/// Meal wording applies from twelve months after birth; a missing birth date
/// never uses it.
fun homeUsesMealLanguage(birth: LocalDate?, today: LocalDate): Boolean {
    if (birth == null || today.isBefore(birth)) return false
    // Example: a birth on 2023-03-15 uses meal wording from 2024-03-15; a birth on 2024-02-29
    // switches on 2025-02-28, because plusMonths clamps to the month's end.
    return !today.isBefore(birth.plusMonths(12))
}

/**
 * Milk and unknown kinds ignore the birth date; only the solid title depends on age.
 */
fun feedCardTitle(feed: FeedStatus, birth: LocalDate?, today: LocalDate): String = when (feed.lastKind) {
    HomeFeedingKind.MILK -> "上次喂奶"
    HomeFeedingKind.SOLID -> if (homeUsesMealLanguage(birth, today)) "上次餐食" else "上次辅食"
    HomeFeedingKind.UNKNOWN -> "上次喂养"
}

fun feedCardSecondary(
    feed: FeedStatus,
    birth: LocalDate?,
    today: LocalDate,
    incomplete: Boolean,
): String {
    // When today's records are incomplete, the partial totals are replaced by one fixed notice.
    if (incomplete) return "今日记录较多，汇总请看统计"
    val parts = listOfNotNull(
        if (feed.hasBottleRecord) "瓶喂 ${feed.todayBottleMl} mL" else null,
        if (feed.hasNursingRecord) "亲喂 ${durationText(feed.todayNursingMinutes)}" else null,
        if (feed.todaySolidCount > 0) {
            val meal = if (homeUsesMealLanguage(birth, today)) "餐食" else "辅食"
            "$meal${feed.todaySolidCount}次"
        } else null,
    )
    // Bottle, nursing and solid parts keep that order and are joined with " · ", e.g. "今日瓶喂 120 mL
    // · 辅食2次".
    return if (parts.isEmpty()) "今天还没有喂养记录" else "今日" + parts.joinToString(" · ")
}

fun sleepCardPresentation(
    sleep: SleepStatus,
    now: Instant,
    zone: ZoneId,
    incomplete: Boolean,
): HomeSleepCardPresentation {
    val incompleteText = "今日记录较多，汇总请看统计"
    val currentStart = sleep.asleepSince
    if (sleep.ongoing != null && currentStart != null) {
        // This check runs before the elapsed time is computed, so a suspected forgotten sleep gets
        // a review card with no meta line.
        if (sleep.possiblyForgotten(now)) {
            return HomeSleepCardPresentation(
                title = "睡眠", primary = "睡眠时间很长",
                secondary = "可能忘了结束？", meta = null, review = true,
            )
        }
        // A start later than `now` is clamped to zero minutes.
        val elapsedMinutes = Duration.between(currentStart, now).toMinutes().coerceAtLeast(0).toInt()
        val dayStart = now.atZone(zone).toLocalDate().atStartOfDay(zone).toInstant()
        // Only the part of the ongoing sleep that falls within today counts towards today's total.
        val currentTodayMinutes =
            Duration.between(maxOf(dayStart, currentStart), now).toMinutes().coerceAtLeast(0).toInt()
        // Example: a sleep from 23:00 yesterday, seen at 01:30, has 150 minutes elapsed but adds
        // 90 to `todayMinutes`.
        val totalToday = if (incomplete) incompleteText
        else "今日睡眠 ${durationText(sleep.todayMinutes + currentTodayMinutes)}"
        val elapsed = if (elapsedMinutes < 1) "刚刚睡着" else "已睡 ${durationText(elapsedMinutes)}"
        return HomeSleepCardPresentation("睡眠", "睡觉中", elapsed, totalToday, false)
    }
    // The awake line is null when no wake time is known.
    val awake = sleep.lastWake?.let { "已醒 ${durationText(Duration.between(it, now).toMinutes().coerceAtLeast(0).toInt())}" }
    val todayText = if (incomplete) incompleteText else "今日睡眠 ${durationText(sleep.todayMinutes)}"
    return HomeSleepCardPresentation("睡眠", "醒着", awake, todayText, false)
}

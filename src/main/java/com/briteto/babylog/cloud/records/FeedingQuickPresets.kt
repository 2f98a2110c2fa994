/*
 * Builds up to five sorted quick-pick values for one baby: bottle amounts in ml and breastfeeding
 * durations in minutes. Each public function passes a per-event extractor to recent, which ranks
 * values from that baby's last 14 days. merge then pads that ranking with defaults based on the
 * baby's age. History counts only when historyComplete is true and babyId is set.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.text
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** 常用喂养默认值；只来自当前宝宝最近历史，永不跨宝宝复用。 */
object FeedingQuickPresets {
    fun bottle(events: List<CloudEvent>, babyId: String?, birthDate: LocalDate?, reference: Instant, zone: ZoneId, excludingId: String? = null, historyComplete: Boolean = false): List<Int> {
        val recent = recent(events, babyId, reference, zone, excludingId, historyComplete) { event ->
            if ((event.data.text("feed_type") ?: event.data.text("type") ?: "formula") !in setOf("formula", "breast")) return@recent null
            // Rounds half up to the nearest 10 ml, then clamps to 10–300: 124 gives 120, 125 gives
            // 130, and 2000 gives 300.
            event.positive("amount_ml")?.let { (Math.floor(it / 10.0 + 0.5).toLong() * 10).coerceIn(10L, 300L).toInt() }
        }
        return merge(recent, bottleFallback(birthDate, reference, zone))
    }

    fun duration(events: List<CloudEvent>, babyId: String?, birthDate: LocalDate?, reference: Instant, zone: ZoneId, excludingId: String? = null, historyComplete: Boolean = false): List<Int> {
        val recent = recent(events, babyId, reference, zone, excludingId, historyComplete) { event ->
            if ((event.data.text("feed_type") ?: event.data.text("type") ?: "formula") != "breast") return@recent null
            // Only breastfeeding entries count; an entry with no type defaults to formula and is
            // skipped. Durations clamp to 1–90 minutes.
            event.positive("duration_min")?.coerceIn(1, 90)
        }
        return merge(recent, durationFallback(birthDate, reference, zone))
    }

    /**
     * Values stored as JSON strings, non-integer numbers, zero and negatives all yield null.
     */
    private fun CloudEvent.positive(key: String): Int? = (data[key] as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.intOrNull?.takeIf { it > 0 }

    private fun recent(events: List<CloudEvent>, babyId: String?, reference: Instant, zone: ZoneId, excludingId: String?, historyComplete: Boolean, value: (CloudEvent) -> Int?): List<Int> {
        // Recent values are only used once this baby's history is complete; otherwise only fallbacks apply.
        if (!historyComplete || babyId == null) return emptyList()
        // The window starts 14 calendar days back in the given zone and runs up to and including
        // reference.
        val start = reference.atZone(zone).minusDays(14).toInstant()
        // Keeps one row per id: the highest version, with updatedAt breaking ties. The ranking
        // then prefers the most frequent value, then the most recently logged, then the smaller.
        return events.groupBy(CloudEvent::id).values.map { rows -> rows.maxWith(compareBy<CloudEvent> { it.version }.thenBy { it.updatedAt }) }
            .filter { it.babyId == babyId && it.id != excludingId && it.type == "feeding" && !it.deleted && it.data.feedingKind() == "milk" && it.timestamp >= start && it.timestamp <= reference }
            .mapNotNull { event -> value(event)?.let { it to event.timestamp } }
            .groupBy(Pair<Int, Instant>::first)
            .entries
            .sortedWith(compareByDescending<Map.Entry<Int, List<Pair<Int, Instant>>>> { it.value.size }.thenByDescending { entry -> entry.value.maxOf { it.second } }.thenBy { it.key })
            .map { it.key }
    }

    /**
     * Recent values come first, so they survive distinct and take(5). Example: recent [130, 70,
     * 110, 100] with fallback [60, 90, 120, 150, 180] gives [60, 70, 100, 110, 130].
     */
    private fun merge(recent: List<Int>, fallback: List<Int>) = (recent + fallback).distinct().take(5).sorted()

    /**
     * A birth date after reference clamps to age 0.
     */
    private fun ageDays(birthDate: LocalDate?, reference: Instant, zone: ZoneId): Long? = birthDate?.let { ChronoUnit.DAYS.between(it, reference.atZone(zone).toLocalDate()).coerceAtLeast(0) }
    private fun bottleFallback(birthDate: LocalDate?, reference: Instant, zone: ZoneId): List<Int> {
        val days = ageDays(birthDate, reference, zone)
        return when {
            days == null -> listOf(60, 90, 120, 150, 180)
            days < 7 -> listOf(10, 20, 30, 40, 60)
            days < 30 -> listOf(30, 60, 90, 120, 150)
            days < 90 -> listOf(60, 90, 120, 150, 180)
            else -> listOf(90, 120, 150, 180, 210)
        }
    }
    private fun durationFallback(birthDate: LocalDate?, reference: Instant, zone: ZoneId): List<Int> {
        val days = ageDays(birthDate, reference, zone)
        return when {
            days == null -> listOf(5, 10, 15, 20, 30)
            days < 30 -> listOf(5, 8, 10, 12, 15)
            days < 90 -> listOf(8, 10, 12, 15, 20)
            else -> listOf(10, 12, 15, 20, 30)
        }
    }
}

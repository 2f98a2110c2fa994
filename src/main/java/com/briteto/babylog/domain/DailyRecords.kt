/*
 * Picks the records that belong to one calendar day in a given zone and totals them into a
 * DaySummary. visible filters and orders the records. summary reuses visible, clips finished
 * sleeps to the day, merges overlapping sleeps, and counts feeds, milk and diapers.
 */
package com.briteto.babylog.domain

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object DailyRecords {
    /**
     * Results are newest start first, and equal starts are ordered by id so the order is stable.
     */
    fun visible(records: List<Record>, day: LocalDate, zone: ZoneId): List<Record> {
        val dayStart = day.atStartOfDay(zone).toInstant()
        // Bounds come from zone midnights, so a daylight-saving day spans 23 or 25 hours; other
        // kinds need start within [dayStart, dayEnd).
        val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant()
        return records
            .filter { record ->
                when (record.kind) {
                    /**
                     * A sleep appears on each day it overlaps. An open sleep counts as still
                     * running, so it appears on every day from its start onward.
                     */
                    RecordKind.SLEEP -> record.start < dayEnd && (record.end?.let { it > dayStart } ?: true)
                    else -> record.start >= dayStart && record.start < dayEnd
                }
            }
            .sortedWith(compareByDescending<Record> { it.start }.thenBy { it.id })
    }

    fun summary(records: List<Record>, day: LocalDate, zone: ZoneId): DaySummary {
        val selected = visible(records, day, zone)
        val dayStart = day.atStartOfDay(zone).toInstant()
        val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant()
        // Open sleeps drop out here, so a running sleep is listed but adds no minutes. Clipping
        // turns a 22:00–07:00 sleep into 00:00–07:00 on its second day.
        val sleepIntervals = selected
            .filter { it.kind == RecordKind.SLEEP }
            .mapNotNull { record -> record.end?.let { end -> maxOf(record.start, dayStart) to minOf(end, dayEnd) } }
            .sortedBy { it.first }
        // Merge overlapping sleep intervals so shared time is counted once
        val sleepSeconds = sleepIntervals
            .fold(0L to (null as Pair<java.time.Instant, java.time.Instant>?)) { acc, interval ->
                val current = acc.second
                if (current == null) {
                    0L to interval
                } else if (interval.first <= current.second) {
                    // An overlapping or touching interval widens the running span, so 01:00–03:00
                    // and 02:00–04:00 become 01:00–04:00.
                    acc.first to (current.first to maxOf(current.second, interval.second))
                } else {
                    // A gap closes the current span, adds its seconds, and starts a new span.
                    acc.first + Duration.between(current.first, current.second).seconds to interval
                }
            }
            .let { result ->
                result.first + result.second?.let { Duration.between(it.first, it.second).seconds }.orZero()
            }
        // A missing milkMl adds 0, and sleep is truncated, so 5399 seconds gives 89 minutes.
        return DaySummary(
            milkMl = selected.filter { it.kind == RecordKind.FEED }.sumOf { it.milkMl ?: 0 },
            feedCount = selected.count { it.kind == RecordKind.FEED },
            sleepMinutes = sleepSeconds / 60,
            diaperCount = selected.count { it.kind == RecordKind.DIAPER },
        )
    }

    /**
     * Covers the day with no finished sleep, when no span remains.
     */
    private fun Long?.orZero(): Long = this ?: 0L
}

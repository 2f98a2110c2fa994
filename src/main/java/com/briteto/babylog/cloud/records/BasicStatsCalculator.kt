/*
 * Builds a per-day and period-total summary of milk feedings, sleep and diapers for one baby over
 * the last 1, 7 or 14 local days, ending today in the given zone. calculate first derives the
 * window and filters out deleted events. It then groups feedings into sessions and spreads
 * finished sleeps across calendar days. Next it builds a DayBasicStats for each date and sums
 * those into BasicStats. It finishes by attaching per-category coverage from
 * StatsCoverageCalculator, which runs on the already-built stats.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.hasKnownRecordDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

object BasicStatsCalculator {
    fun calculate(
        babyId: String,
        events: List<CloudEvent>,
        periodDays: Int,
        now: Instant,
        zone: ZoneId,
        birthDate: LocalDate? = null,
        skippedDays: Set<LocalDate> = emptySet(),
        poopOnly: Boolean = false
    ): BasicStats {
        require(periodDays in setOf(1, 7, 14))
        require(events.all { it.babyId == babyId })
        val today = now.atZone(zone).toLocalDate()
        // Oldest date first, with days before birthDate dropped; e.g. periodDays 7, today the 10th
        // and birthDate the 8th give [8th, 9th, 10th].
        val dates = (periodDays - 1 downTo 0).map { today.minusDays(it.toLong()) }.filter { birthDate == null || it >= birthDate }
        // Fails only when birthDate is after today, since today itself is otherwise always kept.
        require(dates.isNotEmpty())
        val start = dates.first().atStartOfDay(zone).toInstant()
        val end = today.plusDays(1).atStartOfDay(zone).toInstant()
        val active = events.filterNot { it.deleted }
        // There is no lower bound at start, so feedings before the window still take part in
        // session grouping; the id tiebreak keeps equal timestamps in a stable order.
        val feedingsOverall = active.filter { it.type == "feeding" && it.hasKnownRecordDate() && isMilkFeeding(it.data) && it.timestamp < end }.sortedWith(compareBy<CloudEvent>{it.timestamp}.thenBy{it.id})
        // Feedings less than an hour after the previous one belong to the same session.
        val milkSessions = buildList {
            var previous: Instant? = null
            feedingsOverall.forEach { event ->
                if (previous == null || Duration.between(previous!!, event.timestamp) > Duration.ofHours(1)) add(event)
                previous = event.timestamp
            }
        }
        // Finished sleeps that count as recorded sleep (positive credited duration).
        val creditedSleeps = mutableListOf<CreditedSleepInterval>()
        val sleepIntervals = buildList {
            active.filter { it.type == "sleep" }.forEach { event ->
                val data = event.data
                val sleepStart = event.sleepStartInstant()
                val sleepEnd = data.text("sleep_end")?.let(::parseCloudInstant)
                // Open sleeps and sleeps whose end is not after their start are left out of day
                // allocation and credited sleeps.
                if (sleepEnd == null || sleepEnd <= sleepStart) return@forEach
                val actual = (data["actual_duration_min"] as? JsonPrimitive)?.intOrNull
                val interval = CreditedSleepInterval(sleepStart, sleepEnd, (actual?.toDouble() ?: 0.0).coerceAtLeast(0.0))
                // An actual_duration_min of 0 counts as no recorded sleep, but the interval is
                // still added below and then spread using its wall-clock minutes.
                val credited = actual?.toLong() ?: Duration.between(sleepStart, sleepEnd).toMinutes()
                if (credited > 0) creditedSleeps.add(interval)
                add(interval)
            }
        }
        val openSleeps = active.filter { it.type == "sleep" && it.data.text("sleep_end") == null }
        // Spread each sleep's minutes over the calendar days it spans, proportionally to the time spent in each day.
        val sleepByDay = buildMap<LocalDate, Int> {
            sleepIntervals.forEach { interval ->
                val sleepStart = interval.start
                val sleepEnd = interval.end
                val wholeMinutes = Duration.between(sleepStart, sleepEnd)
                val totalSeconds = wholeMinutes.seconds + wholeMinutes.nano / 1_000_000_000.0
                // A credited value of zero or less falls back to wall-clock minutes.
                val creditedMinutes = if (interval.creditedMinutes > 0.0) interval.creditedMinutes.toInt() else wholeMinutes.toMinutes().toInt()
                var previousAllocated = 0
                var segmentStart = sleepStart
                while (segmentStart < sleepEnd) {
                    val day = segmentStart.atZone(zone).toLocalDate()
                    val nextDay = day.plusDays(1).atStartOfDay(zone).toInstant()
                    val segmentEnd = if (nextDay < sleepEnd) nextDay else sleepEnd
                    // Measured from sleepStart rather than segmentStart, so allocation is
                    // cumulative.
                    val segmentSeconds = Duration.between(sleepStart, segmentEnd)
                    // Each day receives the cumulative share minus what earlier days already got,
                    // and the last segment takes the full credited total, so the rounded parts add
                    // up exactly. Example: 23:00–01:00 with 90 credited minutes gives the first
                    // day 3600·90/7200 = 45, and the second day gets 90 − 45 = 45.
                    val allocated = if (segmentEnd == sleepEnd) creditedMinutes else ((segmentSeconds.seconds + segmentSeconds.nano / 1_000_000_000.0) * creditedMinutes / totalSeconds).roundToInt()
                    put(day, getOrDefault(day, 0) + allocated - previousAllocated)
                    previousAllocated = allocated
                    segmentStart = segmentEnd
                }
            }
        }
        // A requested skip is honoured only for dates inside the window that have no record of any
        // type; such a day reduces eligibleDays.
        val skipped = skippedDays.filter { it in dates && active.none { event -> event.recordedOnDay(it.atStartOfDay(zone).toInstant(), it.plusDays(1).atStartOfDay(zone).toInstant()) } }.toSet()
        val byDate = dates.map { date ->
            val dayStart = date.atStartOfDay(zone).toInstant()
            val dayEnd = date.plusDays(1).atStartOfDay(zone).toInstant()
            val feedings = feedingsOverall.filter { it.timestamp.onDay(dayStart, dayEnd) }
            val diapers = active.filter { it.type == "diaper" && it.timestamp.onDay(dayStart, dayEnd) && (!poopOnly || it.data.diaperType() in setOf("poop", "both")) }
            // For sleeps this test uses the sleep's overlap with the day rather than its
            // timestamp.
            val allRecords = active.any { it.type in setOf("feeding", "diaper", "sleep", "custom", "bath", "medication", "symptom", "temperature") && it.recordedOnDay(dayStart, dayEnd) }
            val sleepStarted = openSleeps.count { it.sleepStartInstant().onDay(dayStart, dayEnd) }
            // A day counts as having sleep if a credited sleep overlaps it or an open sleep
            // started on it.
            val sleepRecorded = creditedSleeps.any { !(it.start >= dayEnd || it.end <= dayStart) } || sleepStarted > 0
            val feedingRecorded = feedings.isNotEmpty()
            val milkSessionCount = milkSessions.count { it.timestamp.onDay(dayStart, dayEnd) }
            // In poop-only mode, any record on the day marks diapers as tracked, so a day without
            // poops still counts.
            val diaperRecorded = if (poopOnly) allRecords else diapers.isNotEmpty()
            DayBasicStats(
                date = date,
                feedingRecorded = feedingRecorded,
                milkSessions = milkSessionCount,
                bottleMl = feedings.filter { feedType(it.data) in setOf("formula", "breast") }.sumOf { it.data.positive("amount_ml") },
                nursingMinutes = feedings.filter { feedType(it.data) == "breast" }.sumOf { it.data.positive("duration_min") },
                sleepRecorded = sleepRecorded,
                sleepMinutes = sleepByDay[date] ?: 0,
                ongoingSleeps = sleepStarted,
                diaperRecorded = diaperRecorded,
                wetDiapers = if (poopOnly) 0 else diapers.count { it.data.diaperType() in setOf("pee", "both") },
                poopDiapers = diapers.count { it.data.diaperType() in setOf("poop", "both") },
                diaperChanges = diapers.count { it.data.diaperType() in setOf("pee", "poop", "both") }
            )
        }
        val stats = BasicStats(
            babyId = babyId,
            days = byDate,
            asOf = now,
            zoneId = zone.id,
            totalBottleMl = byDate.sumOf { it.bottleMl },
            totalNursingMinutes = byDate.sumOf { it.nursingMinutes },
            totalMilkSessions = byDate.sumOf { it.milkSessions },
            totalSleepMinutes = byDate.sumOf { it.sleepMinutes },
            wetDiapers = byDate.sumOf { it.wetDiapers },
            poopDiapers = byDate.sumOf { it.poopDiapers },
            diaperChanges = byDate.sumOf { it.diaperChanges },
            feedingRecordedDays = byDate.count { it.feedingRecorded },
            sleepRecordedDays = byDate.count { it.sleepRecorded },
            diaperRecordedDays = byDate.count { it.diaperRecorded },
            ongoingSleeps = openSleeps.count { it.sleepStartInstant() < end },
            unsupportedRecords = active.count { it.timestamp >= start && it.timestamp < end && (it.type !in setOf("feeding", "sleep", "diaper") || !it.editable || it.type == "feeding" && !isMilkFeeding(it.data)) },
            requestedDays = periodDays,
            eligibleDays = dates.size - skipped.size,
            skippedDays = skipped,
            poopOnly = poopOnly,
            expanded = expandedStats(active, dates, now, zone, birthDate),
            sourceEvents = active,
            babyBirthDate = birthDate
        )
        // Coverage runs on the finished stats and is then merged in through copy.
        return stats.copy(coverages = listOf("feeding", "sleep", "diaper").associateWith { StatsCoverageCalculator.calculate(stats, it) })
    }
    /**
     * Falls back to the event timestamp when sleep_start is missing or does not parse.
     */
    private fun CloudEvent.sleepStartInstant() = data.text("sleep_start")?.let(::parseCloudInstant) ?: timestamp
    private fun CloudEvent.sleepOnDay(dayStart: Instant, dayEnd: Instant): Boolean {
        val start = sleepStartInstant()
        val end = data.text("sleep_end")?.let(::parseCloudInstant)
        // A valid finished sleep counts on every day it overlaps; otherwise only its start day
        // counts.
        return if (end != null && end > start) start < dayEnd && end > dayStart else start >= dayStart && start < dayEnd
    }
    /**
     * Events without a known record date never count as recorded on any day.
     */
    private fun CloudEvent.recordedOnDay(dayStart: Instant, dayEnd: Instant): Boolean = hasKnownRecordDate() && if (type == "sleep") sleepOnDay(dayStart, dayEnd) else timestamp >= dayStart && timestamp < dayEnd
    private fun Instant.onDay(dayStart: Instant, dayEnd: Instant) = this >= dayStart && this < dayEnd
    private fun JsonObject.positive(key: String) = ((this[key] as? JsonPrimitive)?.intOrNull ?: 0).coerceAtLeast(0)
    /**
     * A diaper with neither key is treated as a pee diaper.
     */
    private fun JsonObject.diaperType() = text("diaper_type") ?: text("type") ?: "pee"
}

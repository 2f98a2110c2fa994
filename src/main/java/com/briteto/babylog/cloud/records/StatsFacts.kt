/*
 * Works out per-day metric values, averages, outlier-trimmed comparison averages, comparability
 * checks and the source events behind each metric, all from a BasicStats snapshot. The object
 * keeps no state of its own. Coverage always comes through coverage(), and value() reads one day's
 * numbers. average() builds on both, comparisonAverage() trims average(), and comparable() gates a
 * comparison between two periods. records() goes back to stats.sourceEvents to list the events
 * behind a metric, for one date or for every day in stats.days.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.hasKnownRecordDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

object StatsFacts {
    /**
     * Prefers the coverage already stored in stats.coverages for this category and computes it
     * only when that entry is absent.
     */
    fun coverage(stats: BasicStats, category: String): StatsDataCoverage =
        stats.coverages[category] ?: StatsCoverageCalculator.calculate(stats, category)

    /**
     * Returns null when the date is not in stats.days; metrics read from expanded also give null
     * when that day has no expanded entry.
     */
    fun value(stats: BasicStats, date: LocalDate, metric: StatsFactMetric): Double? {
        val day = stats.days.firstOrNull { it.date == date } ?: return null
        val expandedDay = stats.expanded.firstOrNull { it.date == date }
        return when (metric) {
            StatsFactMetric.BOTTLE -> day.bottleMl.toDouble()
            StatsFactMetric.FORMULA -> expandedDay?.formulaMl
            StatsFactMetric.BREAST_BOTTLE -> expandedDay?.breastBottleMl
            StatsFactMetric.NURSING -> day.nursingMinutes.toDouble()
            StatsFactMetric.FEED_COUNT -> day.milkSessions.toDouble()
            StatsFactMetric.SLEEP -> day.sleepMinutes.toDouble()
            StatsFactMetric.SLEEP_COUNT -> expandedDay?.sleepCount?.toDouble()
            StatsFactMetric.NIGHT -> expandedDay?.nightMinutes?.toDouble()
            StatsFactMetric.WAKES -> expandedDay?.nightWakes?.toDouble()
            StatsFactMetric.WET -> day.wetDiapers.toDouble()
            StatsFactMetric.POOP -> day.poopDiapers.toDouble()
            StatsFactMetric.DIAPER -> day.diaperChanges.toDouble()
            // Water and solid metrics give null rather than zero on days with no such records, so
            // average() and recordedDates() treat those days as unrecorded.
            StatsFactMetric.WATER -> expandedDay?.takeIf { it.waterAmountCount > 0 }?.waterMl
            StatsFactMetric.WATER_COUNT -> expandedDay?.takeIf { it.waterCount > 0 }?.waterCount?.toDouble()
            StatsFactMetric.SOLID -> expandedDay?.takeIf { it.solidMeals > 0 }?.solidMeals?.toDouble()
        }
    }

    /**
     * Water and solid dates come straight from the expanded counts instead of category coverage,
     * matching the null rule in value().
     */
    fun recordedDates(stats: BasicStats, metric: StatsFactMetric): Set<LocalDate> = when (metric) {
        StatsFactMetric.WATER -> stats.expanded.filter { it.waterAmountCount > 0 }.map { it.date }.toSet()
        StatsFactMetric.WATER_COUNT -> stats.expanded.filter { it.waterCount > 0 }.map { it.date }.toSet()
        StatsFactMetric.SOLID -> stats.expanded.filter { it.solidMeals > 0 }.map { it.date }.toSet()
        else -> coverage(stats, metric.category).recordedDates
    }

    /**
     * Averages only days before today in the stats zone, so a partly elapsed current day does not
     * pull the mean down.
     */
    fun average(stats: BasicStats, metric: StatsFactMetric): StatsAverage {
        val coverage = coverage(stats, metric.category)
        val today = stats.asOf.atZone(ZoneId.of(stats.zoneId)).toLocalDate()
        val dates = stats.days
            .map { it.date }
            .filter { (it in coverage.usableDates || (metric in setOf(StatsFactMetric.WATER, StatsFactMetric.WATER_COUNT, StatsFactMetric.SOLID) && it in recordedDates(stats, metric))) && it < today }
            .filter { day ->
                when (metric) {
                    // Drops a zero-sleep day only while a sleep on it is still ongoing, since its
                    // minutes are not final yet.
                    StatsFactMetric.SLEEP -> stats.days.first { it.date == day }.let { entry -> entry.sleepMinutes > 0 || entry.ongoingSleeps == 0 }
                    StatsFactMetric.NIGHT, StatsFactMetric.WAKES, StatsFactMetric.WATER, StatsFactMetric.WATER_COUNT, StatsFactMetric.SOLID -> value(stats, day, metric) != null
                    else -> true
                }
            }
            .toSet()
        // If no kept day has a positive bottle or nursing value, the average is null rather than
        // zero.
        if (metric in setOf(StatsFactMetric.BOTTLE, StatsFactMetric.NURSING) && dates.none { (value(stats, it, metric) ?: 0.0) > 0.0 }) {
            return StatsAverage(null, emptySet(), coverage.recordedDates, coverage.possiblyPartialDates)
        }
        // Days whose value is missing count as 0; for example kept bottle days of 600, 700 and 800
        // ml average to 700.
        val value = dates.takeIf { it.isNotEmpty() }?.let { days -> days.sumOf { value(stats, it, metric) ?: 0.0 } / days.size }
        return StatsAverage(value, dates, coverage.recordedDates, coverage.possiblyPartialDates)
    }

    /**
     * Uses the plain average for unscaled metrics or fewer than four days; otherwise it may drop
     * one outlying day before averaging again.
     */
    fun comparisonAverage(stats: BasicStats, metric: StatsFactMetric): StatsAverage {
        val base = average(stats, metric)
        val scale = when (metric) {
            StatsFactMetric.SLEEP -> 35.0
            StatsFactMetric.NIGHT -> 35.0
            StatsFactMetric.BOTTLE -> 80.0
            StatsFactMetric.NURSING -> 10.0
            StatsFactMetric.WAKES -> 0.6
            StatsFactMetric.WET, StatsFactMetric.POOP, StatsFactMetric.FEED_COUNT, StatsFactMetric.SLEEP_COUNT -> 1.0
            else -> return base
        }
        if (base.dates.size < 4) return base
        val sorted = base.dates.map { it to (value(stats, it, metric) ?: 0.0) }.sortedBy { it.second }
        // The median of an even count is the mean of the two middle values; values 100, 600, 620
        // and 640 give a median of 610.
        val median = if (sorted.size % 2 == 1) sorted[sorted.size / 2].second else (sorted[sorted.size / 2 - 1].second + sorted[sorted.size / 2].second) / 2
        // With BOTTLE's scale of 80 and median 610, the threshold is max(160, 213.5) = 213.5.
        val threshold = maxOf(scale * 2, abs(median) * 0.35)
        // Drop the single day furthest from the median when it clearly stands out from the rest
        val outlier = sorted.map { it.first to abs(it.second - median) }.sortedByDescending { it.second }
        // The largest deviation must reach the threshold and at least three times the next
        // largest. In the example the deviations are 510, 30, 30 and 10, and 510 passes.
        if (outlier[0].second < threshold || outlier[0].second < maxOf(outlier[1].second * 3, threshold)) return base
        val dates = base.dates - outlier[0].first
        // Removing the 100 ml day leaves 600, 620 and 640, which average to 620; at least three
        // days remain, so the division is never by zero.
        return base.copy(value = dates.sumOf { value(stats, it, metric) ?: 0.0 } / dates.size, dates = dates)
    }

    /**
     * Two periods compare only when they cover the same multi-day length with the same poopOnly
     * setting.
     */
    fun comparable(current: BasicStats, previous: BasicStats, metric: StatsFactMetric): Boolean {
        if (current.requestedDays == 1 || current.poopOnly != previous.poopOnly || current.requestedDays != previous.requestedDays) return false
        val currentCoverage = coverage(current, metric.category)
        val previousCoverage = coverage(previous, metric.category)
        // Needs at least seven recorded dates across both periods' union and a coverage ratio of
        // at least one half in each.
        if ((currentCoverage.recordedDates + previousCoverage.recordedDates).size < 7 || currentCoverage.ratio < .5 || previousCoverage.ratio < .5) return false
        val left = average(current, metric)
        val right = average(previous, metric)
        if (left.value == null || right.value == null) return false
        if (metric in setOf(StatsFactMetric.BOTTLE, StatsFactMetric.NURSING, StatsFactMetric.NIGHT, StatsFactMetric.WAKES)) {
            // Counts usable days that actually hold data: a positive value for bottle and nursing,
            // any non-null value for night and wakes.
            fun dates(stats: BasicStats) = coverage(stats, metric.category).usableDates.count { day -> if (metric == StatsFactMetric.BOTTLE || metric == StatsFactMetric.NURSING) (value(stats, day, metric) ?: 0.0) > 0.0 else value(stats, day, metric) != null }
            // Each period must have data on at least half of its requested days.
            if (dates(current).toDouble() / current.requestedDays < .5 || dates(previous).toDouble() / previous.requestedDays < .5) return false
        }
        // Water and solid metrics always return false here, even after passing every check above.
        return metric !in setOf(StatsFactMetric.WATER, StatsFactMetric.WATER_COUNT, StatsFactMetric.SOLID)
    }

    /**
     * Lists the events that make up a metric for one date, or for every day in stats.days when
     * date is null.
     */
    fun records(stats: BasicStats, metric: StatsFactMetric, date: LocalDate? = null): List<CloudEvent> {
        val zone = ZoneId.of(stats.zoneId)
        val dates = date?.let(::setOf) ?: stats.days.map { it.date }.toSet()
        // Night and wake events are matched against the segments of finalized night sessions only;
        // other metrics use no segments.
        val segments = if (metric == StatsFactMetric.NIGHT || metric == StatsFactMetric.WAKES) dates.flatMap { night ->
            NightSleepStats.session(night, stats.sourceEvents, stats.asOf, zone, stats.babyBirthDate)?.takeIf { it.finalized }?.segments ?: emptyList()
        } else emptyList()
        fun isMilk(event: CloudEvent) = !event.deleted && event.hasKnownRecordDate() && event.type == "feeding" && isMilkFeeding(event.data)
        if (metric == StatsFactMetric.FEED_COUNT) {
            // Milk feeds no more than an hour apart form one session; a session belongs to the day it started
            val sessions = mutableListOf<MutableList<CloudEvent>>()
            for (event in stats.sourceEvents.filter(::isMilk).sortedWith(compareBy<CloudEvent> { it.timestamp }.thenBy { it.id })) {
                // Each feed is compared with the previous feed of the current session, so feeds at
                // 01:00, 01:50 and 02:40 form one session, and a feed at 04:00 starts a new one.
                if (sessions.lastOrNull()?.last()?.timestamp?.let { Duration.between(it, event.timestamp) <= Duration.ofHours(1) } == true) sessions.last() += event else sessions += mutableListOf(event)
            }
            // A session that crosses midnight is listed only under the date of its first feed.
            return sessions.filter { it.first().timestamp.atZone(zone).toLocalDate() in dates }.flatten()
        }
        // Deleted events and events without a known record date are always excluded. The result is
        // deduplicated by id and sorted newest first, with ties broken by id descending.
        return stats.sourceEvents.filter { event ->
            if (event.deleted || !event.hasKnownRecordDate()) return@filter false
            when (metric) {
                // A sleep counts for SLEEP when it overlaps any selected day, but for SLEEP_COUNT
                // only on the day it started.
                StatsFactMetric.SLEEP, StatsFactMetric.SLEEP_COUNT -> event.type == "sleep" && dates.any { day ->
                    val start = text(event.data, "sleep_start")?.parseCloudInstant() ?: event.timestamp
                    // A sleep with no end is treated as running until stats.asOf.
                    val end = text(event.data, "sleep_end")?.parseCloudInstant() ?: stats.asOf
                    if (metric == StatsFactMetric.SLEEP_COUNT) start.atZone(zone).toLocalDate() == day
                    else start < day.plusDays(1).atStartOfDay(zone).toInstant() && end > day.atStartOfDay(zone).toInstant()
                }
                StatsFactMetric.NIGHT, StatsFactMetric.WAKES -> when (event.type) {
                    "sleep" -> {
                        val start = text(event.data, "sleep_start")?.parseCloudInstant() ?: event.timestamp
                        val end = text(event.data, "sleep_end")?.parseCloudInstant() ?: stats.asOf
                        segments.any { s -> start < s.end && end > s.start }
                    }
                    "feeding" -> metric == StatsFactMetric.WAKES && segments.any { event.timestamp > it.start && event.timestamp < it.end }
                    else -> false
                }
                else -> event.timestamp.atZone(zone).toLocalDate() in dates && when (metric) {
                    StatsFactMetric.BOTTLE -> event.type == "feeding" && isMilkFeeding(event.data) && (text(event.data, "amount_ml")?.toDoubleOrNull() ?: 0.0) > 0.0
                    // A milk feed without feed_type or type is treated as formula.
                    StatsFactMetric.FORMULA -> event.type == "feeding" && isMilkFeeding(event.data) && (text(event.data, "feed_type") ?: text(event.data, "type") ?: "formula") == "formula"
                    StatsFactMetric.BREAST_BOTTLE -> event.type == "feeding" && isMilkFeeding(event.data) && (text(event.data, "feed_type") ?: text(event.data, "type")) == "breast" && (text(event.data, "amount_ml")?.toDoubleOrNull() ?: 0.0) > 0.0
                    StatsFactMetric.NURSING -> event.type == "feeding" && isMilkFeeding(event.data) && (text(event.data, "feed_type") ?: text(event.data, "type")) == "breast" && (text(event.data, "duration_min")?.toDoubleOrNull() ?: 0.0) > 0.0
                    StatsFactMetric.FEED_COUNT -> event.type == "feeding" && isMilkFeeding(event.data)
                    StatsFactMetric.WET -> event.type == "diaper" && (text(event.data, "diaper_type") ?: text(event.data, "type")) in setOf("pee", "both")
                    StatsFactMetric.POOP -> event.type == "diaper" && (text(event.data, "diaper_type") ?: text(event.data, "type")) in setOf("poop", "both")
                    // When poopOnly is set, diaper changes count only if they are poop or both.
                    StatsFactMetric.DIAPER -> event.type == "diaper" && (!stats.poopOnly || (text(event.data, "diaper_type") ?: text(event.data, "type")) in setOf("poop", "both"))
                    // Solid feeds also count toward water when they carry a positive water_ml.
                    StatsFactMetric.WATER, StatsFactMetric.WATER_COUNT -> event.type == "feeding" && (feedingKind(event.data) == "water" || (feedingKind(event.data) == "solid" && (text(event.data, "water_ml")?.toDoubleOrNull() ?: 0.0) > 0.0))
                    StatsFactMetric.SOLID -> event.type == "feeding" && feedingKind(event.data) == "solid"
                    else -> false
                }
            }
        }.distinctBy { it.id }.sortedWith(compareByDescending<CloudEvent> { it.timestamp }.thenByDescending { it.id })
    }
}

/*
 * Works out, for one category of daily stats, which days count, which were recorded and which look
 * incomplete next to the others. Any category other than "feeding" or "sleep" gets the diaper
 * rules. Eligible dates drop skipped days. Recorded dates are eligible days that have the
 * category's flag set. Only recorded days strictly before the as-of date are tested, each against
 * the median of the other tested days, and days flagged as partial are left out of the usable set.
 */
package com.briteto.babylog.cloud.records

import java.time.ZoneId

object StatsCoverageCalculator {
    fun calculate(stats: BasicStats, category: String): StatsDataCoverage {
        val eligibleDates = stats.days.map { it.date }.filter { it !in stats.skippedDays }.toSet()
        val recordedDates = stats.days.filter { day ->
            day.date in eligibleDates && when (category) {
                "feeding" -> day.feedingRecorded
                "sleep" -> day.sleepRecorded
                else -> day.diaperRecorded
            }
        }.map { it.date }.toSet()
        // The as-of instant becomes a local date in the stats' own zone, so the as-of day and any
        // later day are never flagged.
        val asOfDate = stats.asOf.atZone(ZoneId.of(stats.zoneId)).toLocalDate()
        val candidateDays = stats.days.filter { it.date in recordedDates && it.date < asOfDate }
        // A day counts as possibly partial when it falls well below the median of the other recorded days.
        val partialDates = buildSet {
            for (day in candidateDays) {
                val baseline = candidateDays.filterNot { it.date == day.date }
                // At least three other days are needed to compare against, so with fewer than four
                // candidates no day is marked partial.
                if (baseline.size < 3) continue
                val partial = when (category) {
                    "feeding" -> {
                        val medianBottle = baseline.map { it.bottleMl.toDouble() }.median()
                        val medianSessions = baseline.map { it.milkSessions.toDouble() }.median()
                        val medianNursing = baseline.map { it.nursingMinutes.toDouble() }.median()
                        // Bottle volume needs both a halving and a 200 ml gap: with a median of
                        // 600, a day of 250 is low, but with a median of 300, a day of 120 is not
                        // (only 180 below).
                        val bottleLow = medianBottle > 0.0 && day.bottleMl < medianBottle * 0.5 && medianBottle - day.bottleMl >= 200.0
                        val sessionLow = medianSessions > 0.0 && day.milkSessions < medianSessions * 0.6
                        // With no usual nursing, 30 minutes counts as a spike; otherwise the day
                        // needs 1.5 times the median and 20 more minutes, for example at least 60
                        // against a median of 40.
                        val nursingSpike = if (medianNursing == 0.0) {
                            day.nursingMinutes >= 30
                        } else {
                            day.nursingMinutes >= medianNursing * 1.5 && day.nursingMinutes - medianNursing >= 20.0
                        }
                        // Extra nursing can make up for less bottle feeding, so such days are not partial.
                        (bottleLow || sessionLow) && !(day.nursingMinutes > medianNursing && nursingSpike)
                    }
                    "sleep" -> {
                        // The median uses only days with some sleep. A day with an ongoing sleep
                        // or no sleep is never partial; with a median of 600, a day of 250 is
                        // partial.
                        val medianSleep = baseline.map { it.sleepMinutes.toDouble() }.filter { it > 0.0 }.median()
                        day.ongoingSleeps == 0 &&
                            day.sleepMinutes > 0 &&
                            baseline.filter { it.sleepMinutes > 0 }.size >= 3 &&
                            day.sleepMinutes < medianSleep * 0.5 &&
                            medianSleep - day.sleepMinutes >= 180.0
                    }
                    else -> {
                        // When poopOnly is set, no diaper day is flagged. Otherwise, with a
                        // nonzero median of 8, a day with 3 changes is partial.
                        val medianDiapers = baseline.map { it.diaperChanges.toDouble() }.filter { it > 0.0 }.median()
                        !stats.poopOnly &&
                            baseline.filter { it.diaperChanges > 0 }.size >= 3 &&
                            day.diaperChanges < medianDiapers * 0.5 &&
                            medianDiapers - day.diaperChanges >= 2.0
                    }
                }
                if (partial) add(day.date)
            }
        }
        return StatsDataCoverage(
            category = category,
            eligibleDates = eligibleDates,
            recordedDates = recordedDates,
            possiblyPartialDates = partialDates,
            usableDates = recordedDates - partialDates
        )
    }

    /**
     * An empty list gives 0.0.
     */
    private fun List<Double>.median(): Double {
        if (isEmpty()) return 0.0
        val sorted = sorted()
        // An odd count takes the middle value, and an even count averages the two middle ones, so
        // [1, 3, 5, 7] gives 4.0.
        return if (sorted.size % 2 == 1) sorted[sorted.size / 2] else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2.0
    }
}

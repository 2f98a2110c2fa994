/*
 * Holds one category's date sets and grades the share of eligible days that are usable.
 */
package com.briteto.babylog.cloud.records

import java.time.LocalDate

data class StatsDataCoverage(
    val category: String,
    val eligibleDates: Set<LocalDate>,
    val recordedDates: Set<LocalDate>,
    val possiblyPartialDates: Set<LocalDate>,
    val usableDates: Set<LocalDate>
) {
    /**
     * This is 0.0 when no dates are eligible; 5 usable out of 7 eligible gives about 0.71.
     */
    val ratio: Double get() = if (eligibleDates.isEmpty()) 0.0 else usableDates.size.toDouble() / eligibleDates.size

    /**
     * About 0.71 grades as sufficient, 0.5 up to just under 0.7 as partial, and anything lower as
     * insufficient.
     */
    val level: String
        get() = when {
            ratio >= 0.7 -> "sufficient"
            ratio >= 0.5 -> "partial"
            else -> "insufficient"
        }
}

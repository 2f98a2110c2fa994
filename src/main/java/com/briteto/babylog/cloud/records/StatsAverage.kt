/*
 * Pairs an optional average value with the sets of dates it covers.
 */
package com.briteto.babylog.cloud.records

import java.time.LocalDate

data class StatsAverage(
    val value: Double?,
    val dates: Set<LocalDate>,
    val recordedDates: Set<LocalDate>,
    val partialDates: Set<LocalDate>
)

/*
 * One table row for a date, mapping metrics to cell text, with an excluded flag.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.StatsFactMetric
import java.time.LocalDate

 data class StatsDayRow(
    val date: LocalDate,
    val cells: Map<StatsFactMetric, String>,
    val excluded: Boolean,
)

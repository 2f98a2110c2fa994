/*
 * Holds the stats ready for display: text labels, a completeness flag, metrics, an optional chart,
 * per-day lines and notes, plus optional dates and day table.
 */
package com.briteto.babylog.cloud.ui

import java.time.LocalDate

internal data class StatsView(
    val title: String,
    val categoryLabel: String,
    val coverage: String,
    val complete: Boolean,
    val totals: String,
    val metrics: List<StatsMetric>,
    val chart: StatsChart?,
    val dayLines: List<String>,
    val notes: List<String>,
    val dates: List<LocalDate> = emptyList(),
    val dayTable: StatsDayTable? = null,
)

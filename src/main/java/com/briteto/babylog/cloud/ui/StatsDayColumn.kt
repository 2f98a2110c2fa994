/*
 * Describes one day-table column by its fact metric, title and unit text.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.StatsFactMetric

 data class StatsDayColumn(
    val metric: StatsFactMetric,
    val title: String,
    val unit: String,
)

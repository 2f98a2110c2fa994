/*
 * Holds one chart's title, optional subtitle, nullable integer values with text labels, optional
 * average and axis unit.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.StatsFactMetric

 data class StatsChart(
    val title: String,
    val subtitle: String?,
    val values: List<Int?>,
    val labels: List<String>,
    val average: Int?,
    val description: String,
    val fact: StatsFactMetric? = null,
    val axisUnit: String = "",
)

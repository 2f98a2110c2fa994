/*
 * Holds one metric's caption, value and unit as text, plus an optional note and fact metric.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.StatsFactMetric

 data class StatsMetric(
    val caption: String,
    val value: String,
    val unit: String,
    val note: String?,
    val fact: StatsFactMetric? = null,
)

/*
 * Holds one daily chart's data: optional per-day values with labels, an optional average, hints
 * and a label formatter.
 */
package com.briteto.babylog.cloud.ui

data class ParityDailyChart(
    val title: String,
    val values: List<Double?>,
    val labels: List<String>,
    val average: Double?,
    val unit: String,
    val description: String,
    val averageHint: String?,
    val missingHint: String?,
    val fractionalLabel: ((Double) -> String)?,
)

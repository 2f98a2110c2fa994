/*
 * Computes axis ticks and curve label positions for a growth chart. Month ticks stay within 0 to
 * 24 and use a wider step as the range grows. Value ticks use a step chosen per metric and snap
 * outward. Curve labels are thinned by percentile, then spaced apart inside a vertical band.
 */
package com.briteto.babylog.cloud.growth

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

fun growthMonthTicks(minimum: Double, maximum: Double): List<Double> {
    require(minimum.isFinite() && maximum.isFinite() && minimum <= maximum)
    val start = floor(minimum).coerceIn(0.0, 23.0)
    val end = ceil(maximum).coerceIn(start + 1.0, 24.0)
    val range = end - start
    val step = when {
        range <= 6.0 -> 1
        range <= 12.0 -> 2
        else -> 3
    }
    // Example: months 11 to 24 give range 13, step 3 and five segments spanning 15, so the window
    // shifts to 9, giving ticks 9, 12, ..., 24.
    val segments = ceil(range / step).toInt()
    val span = segments * step
    // Shift the window back so the last tick does not pass 24 months.
    val aligned = (start.toInt() + span).coerceAtMost(24) - span
    return (0..segments).map { (aligned + it * step).toDouble() }
}

fun growthValueTicks(metric: GrowthMetric, minimum: Double, maximum: Double): List<Double> {
    require(minimum.isFinite() && maximum.isFinite() && minimum <= maximum)
    val range = maximum - minimum
    val step = when (metric) {
        GrowthMetric.WEIGHT, GrowthMetric.WEIGHT_LENGTH ->
            if (range < 3.0 - 1e-9) 0.5 else 1.0
        GrowthMetric.LENGTH -> if (range < 10.0 - 1e-9) 2.0 else 5.0
        GrowthMetric.HEAD -> 2.0
    }
    val start = floor(minimum / step) * step
    // Keeps at least two ticks when both bounds sit on one multiple; weight 4 to 4 gives 4 and
    // 4.5.
    val end = (ceil(maximum / step) * step).coerceAtLeast(start + step)
    val count = ((end - start) / step).roundToInt()
    return List(count + 1) { start + it * step }
}

fun growthCurveLabels(
    labels: List<GrowthCurveLabel>,
    top: Float,
    bottom: Float,
    spacing: Float,
): List<GrowthCurveLabel> {
    require(top.isFinite() && bottom.isFinite() && bottom >= top && spacing.isFinite() && spacing > 0f)
    require(labels.all { it.y.isFinite() })
    // Duplicate percentiles keep their first entry; sorting by y orders the passes below from top
    // to bottom.
    val unique = labels.distinctBy { it.percentile }.sortedBy { it.y }
    // Drop labels in two stages when they do not fit: first keep 3/50/97, then only the median.
    var visible = unique
    if ((visible.size - 1) * spacing > (bottom - top)) visible = visible.filter { it.percentile in setOf(3, 50, 97) }
    if ((visible.size - 1) * spacing > (bottom - top)) visible = visible.filter { it.percentile == 50 }
    val y = visible.map { it.y.coerceIn(top, bottom) }.toMutableList()
    // The forward pass enforces spacing downward. The last label is clamped to bottom, and the
    // backward pass lifts earlier labels to keep the spacing.
    for (index in 1 until y.size) y[index] = maxOf(y[index], y[index - 1] + spacing)
    if (y.isNotEmpty()) y[y.lastIndex] = minOf(y.last(), bottom)
    for (index in y.lastIndex - 1 downTo 0) y[index] = minOf(y[index], y[index + 1] - spacing)
    return visible.mapIndexed { index, label -> label.copy(y = y[index]) }
}

/*
 * Stores one reference row's percentile values at a given x and maps any percentile back to a
 * measurement value.
 */
package com.briteto.babylog.cloud.growth

data class GrowthReferenceRow(
    val x: Double,
    val p3: Double,
    val p10: Double,
    val p25: Double,
    val p50: Double,
    val p75: Double,
    val p90: Double,
    val p97: Double,
) {
    val anchors: List<Pair<Double, Double>>
        get() = listOf(3.0 to p3, 10.0 to p10, 25.0 to p25, 50.0 to p50, 75.0 to p75, 90.0 to p90, 97.0 to p97)

    fun value(percentile: Double): Double {
        // Below 3 this clamps to p3, and above 97 to p97. A percentile of 60 lies between P50 and
        // P75, so it takes 40% of that gap.
        val segment = anchors.zipWithNext().firstOrNull { (a, b) -> percentile in a.first..b.first }
            ?: return if (percentile < 3.0) p3 else p97
        val (lowerPct, lowerY) = segment.first
        val (upperPct, upperY) = segment.second
        return lowerY + (upperY - lowerY) * (percentile - lowerPct) / (upperPct - lowerPct)
    }
}

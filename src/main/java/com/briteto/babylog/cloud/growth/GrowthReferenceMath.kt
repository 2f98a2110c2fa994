/*
 * Reads growth reference tables. row interpolates a row at any x inside the table, and percentile
 * places a value among that row's P3 to P97 anchors.
 */
package com.briteto.babylog.cloud.growth

import kotlin.math.roundToInt

internal object GrowthReferenceMath {
    fun row(x: Double, rows: List<GrowthReferenceRow>): GrowthReferenceRow? {
        // Non-finite x, an empty table or x outside the first-to-last span gives null, and rows
        // are expected in ascending x.
        if (!x.isFinite() || rows.isEmpty() || x < rows.first().x || x > rows.last().x) return null
        rows.firstOrNull { it.x == x }?.let { return it }
        val (lower, upper) = rows.zipWithNext().firstOrNull { (a, b) -> x > a.x && x < b.x } ?: return null
        // For x = 1.5 between rows at 1 and 2, u = 0.5, so every percentile is the midpoint.
        val u = (x - lower.x) / (upper.x - lower.x)
        fun lerp(a: Double, b: Double) = a + (b - a) * u
        return GrowthReferenceRow(x, lerp(lower.p3, upper.p3), lerp(lower.p10, upper.p10), lerp(lower.p25, upper.p25), lerp(lower.p50, upper.p50), lerp(lower.p75, upper.p75), lerp(lower.p90, upper.p90), lerp(lower.p97, upper.p97))
    }

    fun percentile(value: Double, row: GrowthReferenceRow): String? {
        if (!value.isFinite() || value <= 0.0) return null
        if (value < row.p3) return "低于 P3"
        if (value > row.p97) return "高于 P97"
        val anchors = row.anchors
        val segment = anchors.zipWithNext().first { (a, b) -> value in a.second..b.second }
        val (lowerPct, lowerV) = segment.first
        val (upperPct, upperV) = segment.second
        // With p25 = 10 and p50 = 12, a value of 11 gives 25 + 25 × 0.5 = 37.5, which rounds to "约
        // P38".
        val percentile = lowerPct + (upperPct - lowerPct) * (value - lowerV) / (upperV - lowerV)
        return "约 P${percentile.roundToInt()}"
    }
}

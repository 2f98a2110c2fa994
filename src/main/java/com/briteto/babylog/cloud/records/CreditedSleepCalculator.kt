/*
 * Computes the credited sleep minutes inside a window from intervals that each credit some minutes
 * over their span. The window is cut at every clipped interval edge. Each piece is weighted by the
 * highest credited-to-actual ratio among the intervals covering it, capped at 1, so overlaps are
 * not counted twice.
 */
package com.briteto.babylog.cloud.records

import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt

internal object CreditedSleepCalculator {
    fun minutes(
        intervals: List<CreditedSleepInterval>,
        start: Instant,
        end: Instant,
    ): Int {
        // Empty, reversed, non-positive, non-finite or outside-window intervals are dropped; if
        // none remain, the total is 0.
        val usable = intervals.filter {
            it.end > it.start && it.creditedMinutes.isFinite() && it.creditedMinutes > 0.0 &&
                it.start < end && it.end > start
        }
        val boundaries = (
            usable.flatMap { listOf(maxOf(it.start, start), minOf(it.end, end)) } +
                start + end
            ).distinct().sorted()
        // Each segment is credited at the highest sleep ratio among the intervals covering it.
        val credited = boundaries.zipWithNext().sumOf { (from, to) ->
            val proportion = usable
                .filter { it.start < to && it.end > from }
                .maxOfOrNull {
                    (it.creditedMinutes / Duration.between(it.start, it.end)
                        .toMillis().div(60_000.0)).coerceIn(0.0, 1.0)
                } ?: 0.0
            // For example, a 60-minute interval crediting 30 minutes has ratio 0.5, so a 20-minute
            // segment adds 10.
            Duration.between(from, to).toMillis().div(60_000.0) * proportion
        }
        return credited.roundToInt()
    }
}

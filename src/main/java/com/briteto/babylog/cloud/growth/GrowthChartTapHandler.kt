/*
 * Turns a tap on the growth chart into a selected measurement. It rebuilds the chart's plot
 * rectangle from the canvas size, label paint and density, and ignores taps outside it. Each point
 * is placed using start..end for x and the first and last tick for y, and the nearest point goes
 * to onSelect.
 */
package com.briteto.babylog.cloud.growth

import android.graphics.Paint
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.briteto.babylog.ui.chartPlot

internal class GrowthChartTapHandler(
    private val paint: Paint,
    private val yLabels: List<String>,
    private val density: Density,
    private val points: List<GrowthMeasurement>,
    private val onSelect: (GrowthMeasurement) -> Unit,
    private val metric: GrowthMetric,
    private val start: Double,
    private val end: Double,
    private val ticks: List<Double>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures { offset ->
        val plot = chartPlot(size.width.toFloat(), size.height.toFloat(), paint, yLabels, this@GrowthChartTapHandler.density.density, true)
        // Taps in the axis-label margins fall outside the plot bounds and select nothing.
        if (offset.x !in plot.left..plot.right || offset.y !in plot.top..plot.bottom) return@detectTapGestures
        // Pick the measurement whose plotted position is nearest to the tap
        points.minByOrNull { point ->
            val xFraction = (point.x(metric)!! - start) / (end - start)
            // Values map onto the tick span: ticks 2..10 and a value of 6 give 0.5.
            val yFraction = (point.value(metric)!! - ticks.first()) / (ticks.last() - ticks.first())
            // Squared distance is enough to order candidates, so no square root is taken. An empty
            // list yields null, and onSelect is not called.
            val target = plot.position(xFraction, yFraction)
            (offset.x - target.x) * (offset.x - target.x) + (offset.y - target.y) * (offset.y - target.y)
        }?.let(onSelect)
    }
}

/*
 * Plots one metric's measurements over the P3, P50 and P97 reference curves on a canvas. Points
 * lacking an x or a value are dropped. The x ticks come from the remaining x range, reference rows
 * are clipped to that tick span, and the y ticks cover the measurements plus the clipped P3 to P97
 * band. The drawing and the tap handler share the same paint, labels, span and ticks.
 */
package com.briteto.babylog.cloud.growth

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.chartAxisLabel
import com.briteto.babylog.ui.chartAxisTicks
import com.briteto.babylog.ui.chartPlot
import com.briteto.babylog.ui.drawChartAxes

/**
 * The measurements of one metric over the China 2022 P3, P50 and P97 curves for [sex]. Points
 * without an x or a value for the metric are left out; a tap selects the nearest point.
 */
@Composable
internal fun GrowthChart(
    points: List<GrowthMeasurement>,
    metric: GrowthMetric,
    sex: String?,
    onSelect: (GrowthMeasurement) -> Unit,
) {
    val colors = BabyLogTheme.colors
    val tone = colors.tone(CareCategory.GROWTH)
    val density = LocalDensity.current
    val plotted = points.filter { it.x(metric) != null && it.value(metric) != null }
    // Draws nothing when no point can be plotted, which also keeps the min and max calls below
    // from running on an empty list.
    if (plotted.isEmpty()) return
    val xs = plotted.map { it.x(metric)!! }
    // Age charts run on whole months up to 24; weight-for-length runs on the lengths measured.
    val xTicks = if (metric == GrowthMetric.WEIGHT_LENGTH) chartAxisTicks(xs.min(), xs.max()) else growthMonthTicks(xs.min(), xs.max())
    val start = xTicks.first()
    val end = xTicks.last()
    // Reference rows outside the tick span are dropped, so the curves stop at the axis ends.
    val references = ChinaGrowthReference.rows(metric, sex).filter { it.x in start..end }
    // The y range includes the P3 and P97 of the visible rows, so the outer curves fit on the plot
    // along with the measurements.
    val values = plotted.map { it.value(metric)!! } + references.flatMap { listOf(it.p3, it.p97) }
    val ticks = growthValueTicks(metric, values.min(), values.max())
    val yLabels = ticks.map(::chartAxisLabel)
    // The paint is rebuilt only when the text color or density changes, and 11 sp is converted to
    // pixels with the current density.
    val paint = remember(colors.secondaryText, density) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.secondaryText.toArgb()
            textSize = with(density) { 11.sp.toPx() }
        }
    }
    val handler = remember(plotted, metric, paint, density, yLabels, start, end, ticks, onSelect) {
        GrowthChartTapHandler(paint, yLabels, density, plotted, onSelect, metric, start, end, ticks)
    }
    // The handler serves as the pointer-input block and restarts when plotted or metric changes.
    Canvas(
        Modifier.fillMaxWidth().height(240.dp).testTag("growth-chart-${metric.name.lowercase()}")
            .semantics { contentDescription = "${metric.title}曲线，${plotted.size}次测量" }
            .pointerInput(plotted, metric, handler),
    ) {
        val plot = chartPlot(size.width, size.height, paint, yLabels, density.density, true)
        // Maps data values to plot fractions. For example, with start 0 and end 12 months, a point
        // at month 3 sits a quarter of the way across.
        fun position(x: Double, y: Double) = plot.position((x - start) / (end - start), (y - ticks.first()) / (ticks.last() - ticks.first()))
        drawChartAxes(
            plot, ticks, xTicks.map { (it - start) / (end - start) to chartAxisLabel(it) }, paint, colors.hairline,
            xTitle = if (metric == GrowthMetric.WEIGHT_LENGTH) "身长（cm）" else "月龄", yTitle = metric.unit,
        )
        val curves = listOf<Pair<Int, (GrowthReferenceRow) -> Double>>(3 to { it.p3 }, 50 to { it.p50 }, 97 to { it.p97 })
        // Fewer than two reference rows cannot form a line, so no curve is drawn.
        curves.forEach { (_, value) ->
            if (references.size < 2) return@forEach
            val path = Path()
            references.forEachIndexed { index, row ->
                val at = position(row.x, value(row))
                if (index == 0) path.moveTo(at.x, at.y) else path.lineTo(at.x, at.y)
            }
            drawPath(path, colors.hairline, style = Stroke(width = 1.5f * density.density))
        }
        // Curve names sit at the right edge, spaced so they never overlap.
        references.lastOrNull()?.let { last ->
            val labels = curves.map { (percentile, value) -> GrowthCurveLabel(percentile, position(last.x, value(last)).y) }
            // Each label is drawn right-aligned at the plot's right edge, 2 dp above its spaced y.
            growthCurveLabels(labels, plot.top, plot.bottom, paint.textSize).forEach { label ->
                drawContext.canvas.nativeCanvas.drawText("P${label.percentile}", plot.right - paint.measureText("P${label.percentile}"), label.y - 2 * density.density, paint)
            }
        }
        // Points are sorted by x so segments join neighbours along the axis rather than in input
        // order. A single point gives no segment, only its dot.
        val sorted = plotted.sortedBy { it.x(metric) }
        sorted.zipWithNext().forEach { (a, b) ->
            drawLine(tone.strong, position(a.x(metric)!!, a.value(metric)!!), position(b.x(metric)!!, b.value(metric)!!), 2f * density.density)
        }
        sorted.forEach { point ->
            val at: Offset = position(point.x(metric)!!, point.value(metric)!!)
            // Dots are drawn after all lines so they sit on top.
            drawCircle(tone.strong, 4f * density.density, at)
        }
    }
}

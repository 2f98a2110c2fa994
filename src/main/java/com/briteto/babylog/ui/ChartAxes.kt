/*
 * Computes y-axis tick values and the pixel plot area for charts, then draws gridlines, axis
 * lines, tick labels and titles onto a Compose canvas. The caller picks ticks with chartAxisTicks
 * and formats them so chartPlot can size the plot around the widest label. It then passes that
 * plot and the same ticks to drawChartAxes, which places each tick between the first and last
 * tick.
 */
package com.briteto.babylog.ui

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Aims for about four steps, each 1, 2, 2.5, 5 or 10 times a power of ten, starting at or below
 * minimum, with at most 8 intervals. For example, 0..7 gives unit 1.75, step 2 and ticks 0, 2, 4,
 * 6, 8.
 */
internal fun chartAxisTicks(
    minimum: Double,
    maximum: Double,
    integer: Boolean = false,
    minimumSpan: Double = 1.0,
): List<Double> {
    require(minimum.isFinite() && maximum.isFinite() && maximum >= minimum)
    // minimumSpan keeps equal bounds from giving a zero step: 5..5 yields 5 and 5.25, or 5 and 6
    // when integer is set.
    val span = (maximum - minimum).coerceAtLeast(minimumSpan)
    val unit = span / 4.0
    val magnitude = 10.0.pow(floor(log10(unit)))
    val step = (listOf(1.0, 2.0, 2.5, 5.0, 10.0)
        .first { it >= unit / magnitude } * magnitude)
        .let { if (integer) maxOf(1.0, it) else it }
    val first = floor(minimum / step) * step
    // coerceAtLeast guarantees at least one interval past first, so the list always has two or
    // more entries.
    val intervals = (ceil(maximum / step).coerceAtLeast((first / step) + 1.0) * step - first) / step
    val count = intervals.roundToInt().coerceIn(1, 8)
    return List(count + 1) { first + it * step }
}
/**
 * Keeps two decimals, then strips trailing zeros and a bare point: 2.50 becomes 2.5 and 3.00
 * becomes 3.
 */
internal fun chartAxisLabel(value: Double): String =
    String.format(Locale.CHINA, "%.2f", value).trimEnd('0').trimEnd('.')
/**
 * Reserves the widest y label plus 10 dp on the axis side, one text line plus 10 dp above for the
 * title, and 1.8 text lines (2.8 with caption) plus 8 dp below. The floors keep the plot at least
 * one density wide and its bottom below its top.
 */
internal fun chartPlot(
    width: Float, height: Float, paint: Paint, yLabels: List<String>, density: Float,
    caption: Boolean, rightAxis: Boolean = false,
): ChartPlot {
    val labelWidth = yLabels.maxOfOrNull { paint.measureText(it) } ?: 0f
    val left = labelWidth + 10 * density
    val top = paint.textSize + 10 * density
    val nativeLeft = if (rightAxis) 12 * density else left
    val nativeRight = width - if (rightAxis) labelWidth + 10 * density else 12 * density
    return ChartPlot(
        nativeLeft, top, nativeRight.coerceAtLeast(nativeLeft + density),
        (height - paint.textSize * (if (caption) 2.8f else 1.8f) - 8 * density)
            .coerceAtLeast(paint.textSize + 24 * density),
    )
}
internal fun DrawScope.drawChartAxes(
    plot: ChartPlot, ticks: List<Double>, xLabels: List<Pair<Double, String>>,
    paint: Paint, grid: Color, xTitle: String = "", yTitle: String = "", rightAxis: Boolean = false,
) {
    val canvas = drawContext.canvas.nativeCanvas
    ticks.forEach { tick ->
        val y = plot.position(0.0, (tick - ticks.first()) / (ticks.last() - ticks.first())).y
        drawLine(grid, Offset(plot.left, y), Offset(plot.right, y), 1f)
        val label = chartAxisLabel(tick)
        // Offsetting the baseline by half of ascent plus descent centres the label vertically on
        // its gridline.
        canvas.drawText(
            label,
            if (rightAxis) plot.right + 8 * density else plot.left - 8 * density - paint.measureText(label),
            y - (paint.ascent() + paint.descent()) / 2,
            paint,
        )
    }
    val yAxisX = if (rightAxis) plot.right else plot.left
    drawLine(grid, Offset(yAxisX, plot.top), Offset(if (rightAxis) plot.right else plot.left, plot.bottom), density)
    drawLine(grid, Offset(plot.left, plot.bottom), Offset(plot.right, plot.bottom), density)
    // Each x label is centred on its fraction of the width, then clamped so it stays inside the
    // canvas.
    xLabels.forEach { (fraction, label) ->
        canvas.drawText(
            label,
            (plot.position(fraction, 0.0).x - paint.measureText(label) / 2).coerceIn(0f, (size.width - paint.measureText(label)).coerceAtLeast(0f)),
            plot.bottom + paint.textSize + 5 * density,
            paint,
        )
    }
    // The y title is always drawn at the top corner on the axis side, while the x title is drawn
    // only when it is non-empty.
    canvas.drawText(yTitle, if (rightAxis) size.width - paint.measureText(yTitle) else 0f, paint.textSize, paint)
    if (xTitle.isNotEmpty()) {
        canvas.drawText(xTitle, plot.left + (plot.width - paint.measureText(xTitle)) / 2, size.height - 2 * density, paint)
    }
}

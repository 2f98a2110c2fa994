/*
 * Turns taps on a daily bar chart into a day index. It rebuilds the plot area with chartPlot,
 * using a right axis and no caption, and splits the plot width into one equal slot per value.
 */
package com.briteto.babylog.ui

import android.graphics.Paint
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal class DailyValueBarChartTapHandler(
    private val onDay: ((Int) -> Unit)?,
    private val paint: Paint,
    private val yLabels: List<String>,
    private val density: Density,
    private val values: List<Double?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With no callback, no tap detection is installed.
        val action = onDay ?: return
        detectTapGestures { offset ->
            val plot = chartPlot(
                size.width.toFloat(),
                size.height.toFloat(),
                paint,
                yLabels,
                this@DailyValueBarChartTapHandler.density.density,
                caption = false,
                rightAxis = true,
            )
            // Taps outside the plot's horizontal span are ignored, as are all taps when there are
            // no values; vertical position never matters.
            if (values.isEmpty() || offset.x !in plot.left..plot.right) return@detectTapGestures
            // With 7 values, a plot 700 wide and a tap at left+350, the index is 3. coerceIn keeps
            // a tap on the right edge at index 6.
            action(
                (((offset.x - plot.left) / plot.width * values.size).toInt())
                    .coerceIn(values.indices),
            )
        }
    }
}

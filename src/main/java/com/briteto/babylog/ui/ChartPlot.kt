/*
 * Describes a plot rectangle in pixels and maps fractions into it, with y measured upward from the
 * bottom edge.
 */
package com.briteto.babylog.ui

import androidx.compose.ui.geometry.Offset

internal data class ChartPlot(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width get() = right - left
    val height get() = bottom - top
    fun position(xFraction: Double, yFraction: Double): Offset = Offset(
        left + (width * xFraction).toFloat(),
        bottom - (height * yFraction).toFloat(),
    )
}

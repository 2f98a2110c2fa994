package com.briteto.babylog.widget

import androidx.compose.ui.unit.DpSize

/**
 * Choose wide vs grid layout on width and aspect, not height alone.
 */
fun usesWideWidgetLayout(size: DpSize): Boolean {
    val w = size.width.value
    val h = size.height.value
    // Widths between 156 and 200 go wide only if width >= 1.28 × height. For example, 180×140
    // needs 179.2, so it is wide.
    if (w >= 200f) return true
    if (w < 156f) return false
    val minWide = h * 1.28f
    return w >= minWide
}

/** Picks the quick-record size class from the widget size. */
fun quickRecordSizeClass(size: DpSize): QuickRecordSizeClass {
    val w = size.width.value
    val h = size.height.value
    val roughly4x4 = w >= 156f && h >= 240f
    val roughly4x2 = w >= 400f && h >= 180f
    val roughlySquareTile = w >= 174f && w < 240f &&
        h >= 174f &&
        h >= w * 0.8f &&
        h <= w * 1.1f
    // Matching any one of the three shapes gives LARGE_4X4; otherwise the wide test picks medium
    // or small.
    if (!roughly4x4 && !roughly4x2 && !roughlySquareTile) {
        return if (usesWideWidgetLayout(size)) {
            QuickRecordSizeClass.MEDIUM_4X2
        } else {
            QuickRecordSizeClass.SMALL_2X2
        }
    }
    return QuickRecordSizeClass.LARGE_4X4
}

/** Approximate per-row height when splitting board height into equal rows. */
fun quickRecordBoardRowHeight(height: Float, rows: Int, hasSummary: Boolean = false): Float {
    val chrome = if (hasSummary) 66f else 48f
    val gaps = (rows - 1) * 3f
    // For height 200, 3 rows and no summary: (200 − 48 − 6) / 3 ≈ 48.7. Results are clamped to
    // 18–50, and rows below 1 divide by 1.
    val grid = (height - chrome - gaps) / rows.coerceAtLeast(1)
    return grid.coerceIn(18f, 50f)
}

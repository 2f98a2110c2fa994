package com.briteto.babylog.widget

import androidx.compose.runtime.Composable

/**
 * Today summary bar shown on the large quick-record board.
 */
internal class LargeQuickRecordBoardTodaySummary(
    private val todayItems: List<QuickRecordTodayItem>,
    private val fontScale: Float,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Passes both values through unchanged; the bar's layout lives entirely in
        // BoardTodaySummaryBar.
        BoardTodaySummaryBar(todayItems, fontScale)
    }
}

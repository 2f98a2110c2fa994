/*
 * Lays out three equal-width clock cells in one row: a sleep cell, the last solid-food cell and
 * the last-diaper cell, with 6 dp spacers between them. It takes the caller's RowScope so that
 * defaultWeight can split the width evenly, which means it has to be invoked from inside a Glance
 * Row.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width

/**
 * Only the sleep cell's label is passed in. The other two cells use fixed labels and take just
 * their values from here.
 */
internal class MediumStatusWidgetCellRow(
    private val sleepCellLabel: String,
    private val sleepCellValue: String,
    private val fontScale: Float,
    private val solidCellValue: String,
    private val diaperCellValue: String,
) {
    @Composable
    operator fun invoke(row: RowScope) {
        with(row) {
            BottomClockCell(
                label = sleepCellLabel,
                value = sleepCellValue,
                fontScale = fontScale,
                modifier = GlanceModifier.defaultWeight(),
            )
            Spacer(GlanceModifier.width(6.dp))
            BottomClockCell(
                label = "上次辅食",
                value = solidCellValue,
                fontScale = fontScale,
                modifier = GlanceModifier.defaultWeight(),
            )
            Spacer(GlanceModifier.width(6.dp))
            BottomClockCell(
                label = "上次尿布",
                value = diaperCellValue,
                fontScale = fontScale,
                modifier = GlanceModifier.defaultWeight(),
            )
        }
    }
}

/*
 * Draws a together-board row's two clock lines stacked in a Glance column. The first line is bold
 * in the primary color, the second is medium weight in the secondary color, and each is clipped to
 * one line.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/**
 * Two stacked clock lines of a together-board row.
 */
internal class TogetherBoardRowClockLines(
    private val model: TogetherResolvedRowModel,
    private val fontScale: Float,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Both lines shrink from 10.5f to 9.5f once they pass 10 characters. The second line's
        // test is written the other way round but picks the same sizes.
        Text(
            text = model.firstClockLine,
            style = TextStyle(
                color = WidgetPalette.primaryText,
                fontSize = adaptiveWidgetSp(if (model.firstClockLine.length > 10) 9.5f else 10.5f, fontScale, 1.03f),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
        Text(
            text = model.secondClockLine,
            style = TextStyle(
                color = WidgetPalette.secondaryText,
                fontSize = adaptiveWidgetSp(if (model.secondClockLine.length <= 10) 10.5f else 9.5f, fontScale, 1.03f),
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
    }
}

/*
 * Draws a fixed-height together-board row holding only a text label and the row's action buttons,
 * on the rounded row-card drawable. A category badge leads when there is room, and the label fills
 * the remaining width. BoardRowButtons receives the same row height and the widget id so its
 * buttons match this row.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.briteto.babylog.R

internal class TogetherHiddenPrivacyRowFrame(
    private val rowHeight: Float,
    private val kind: QuickRecordResolvedKind,
    private val fontScale: Float,
    private val label: String,
    private val buttons: List<QuickRecordButtonSpec>,
    private val appWidgetId: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Height is rowHeight in dp, with 8dp start padding and 6dp end padding after the buttons.
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(rowHeight.dp)
                .cornerRadius(12.dp)
                .background(ImageProvider(R.drawable.widget_row_card_background))
                .padding(start = 8.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // LocalSize gives the size Glance is currently rendering, so the badge decision
            // follows the actual widget width.
            val w = LocalSize.current.width
            // The category badge only fits on wide enough widgets.
            if (w >= 220.dp) {
                CategoryGlyphBadge(kind, fontScale)
                Spacer(GlanceModifier.width(7.dp))
            }
            // defaultWeight gives the label whatever width the badge and buttons leave, which
            // keeps the buttons at the end. Long labels are cut to one line.
            Text(
                text = label,
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(12.5f, fontScale),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            BoardRowButtons(
                rowHeightDp = rowHeight,
                buttons = buttons,
                appWidgetId = appWidgetId,
                fontScale = fontScale,
            )
        }
    }
}

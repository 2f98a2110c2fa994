/*
 * Draws one rounded card per entry of rowsWithButtons into the caller's column, tinted by the
 * entry's kind, with the title on the left and that entry's buttons grouped at the right end. Each
 * entry is read as a (kind, title, buttons) triple. The kind picks both the card background, via
 * categoryLightBackground, and the title color, via categoryStrongColor. The buttons are handed to
 * BoardRowButtons one spec at a time, and rowHeight, fontScale and appWidgetId are passed through
 * unchanged.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentHeight
import androidx.glance.layout.wrapContentWidth
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/**
 * An empty rowsWithButtons draws nothing. An entry with an empty button list still draws its card,
 * showing only the title.
 */
internal class TogetherHiddenPrivacyRows(
    private val rowsWithButtons: List<Triple<QuickRecordResolvedKind, String, List<QuickRecordButtonSpec>>>,
    private val rowHeight: Float,
    private val fontScale: Float,
    private val appWidgetId: Int,
) {

    @Composable
    operator fun invoke(column: ColumnScope) = with(column) {
        // Only rows after the first get a 3dp top gap, so the first card sits flush with whatever
        // is above it; three entries yield gaps of 0, 3 and 3dp.
        rowsWithButtons.forEachIndexed { i, triple ->
            val (kind, title, buttons) = triple
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .padding(top = if (i > 0) 3.dp else 0.dp),
                content = @androidx.glance.GlanceComposable {
                    // The padding placed before background insets the tinted, rounded area by 2dp
                    // on each side. The padding placed after cornerRadius spaces the title and
                    // buttons inside the tint.
                    Box(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .padding(horizontal = 2.dp)
                            .background(categoryLightBackground(kind))
                            .cornerRadius(12.dp)
                            .padding(horizontal = 6.dp, vertical = 7.dp),
                        content = @androidx.glance.GlanceComposable {
                            Row(
                                modifier = GlanceModifier.fillMaxWidth().wrapContentHeight(),
                                verticalAlignment = Alignment.CenterVertically,
                                content = @androidx.glance.GlanceComposable {
                                    // maxLines = 1 keeps a long title from growing the card's
                                    // height. Its size starts from a 10.5 base, scaled through
                                    // adaptiveWidgetSp with fontScale.
                                    Text(
                                        text = title,
                                        style = TextStyle(
                                            color = categoryStrongColor(kind),
                                            fontSize = adaptiveWidgetSp(10.5f, fontScale, 1.02f),
                                            fontWeight = FontWeight.Medium,
                                        ),
                                        maxLines = 1,
                                    )
                                    // The weighted spacer takes all width left over by the title
                                    // and the buttons, which pushes the button group against the
                                    // card's right edge.
                                    Spacer(modifier = GlanceModifier.defaultWeight())
                                    Row(
                                        modifier = GlanceModifier.wrapContentWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalAlignment = Alignment.Horizontal.End,
                                        content = @androidx.glance.GlanceComposable {
                                            // Each spec gets its own BoardRowButtons call with a
                                            // one-element list, preceded by a 4dp spacer. For two
                                            // specs the row reads: gap, button, gap, button, so a
                                            // gap also separates the first button from the spacer.
                                            buttons.forEach { spec ->
                                                Spacer(modifier = GlanceModifier.width(4.dp))
                                                BoardRowButtons(
                                                    rowHeightDp = rowHeight,
                                                    buttons = listOf(spec),
                                                    appWidgetId = appWidgetId,
                                                    fontScale = fontScale,
                                                )
                                            }
                                        },
                                    )
                                },
                            )
                        },
                    )
                },
            )
        }
    }
}

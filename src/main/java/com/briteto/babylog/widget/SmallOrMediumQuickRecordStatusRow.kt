/*
 * Lays out the status line of a small or medium quick-record card inside a Glance row. Because
 * invoke is an extension on RowScope, the caller owns the row, and this code only fills it. On
 * medium cards it can also push a stale note to the row's trailing end.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal class SmallOrMediumQuickRecordStatusRow(
    private val model: ResolvedCardModel,
    private val isMedium: Boolean,
    private val fontScale: Float,
    private val staleText: String?,
) {
    @Composable
    operator fun RowScope.invoke() {
        val model = model
        val isMedium = isMedium
        val fontScale = fontScale
        Text(
            text = model.statusLine,
            style = TextStyle(
                color = WidgetPalette.secondaryText,
                fontSize = adaptiveWidgetSp(
                    if (model.statusLine.length > 12 && !isMedium) {
                        10f
                    } else {
                        11f
                    },
                    fontScale,
                    1.04f,
                ),
            ),
            maxLines = 1,
        )
        // The stale note appears only on medium cards and only when staleText is non-null. The
        // weighted spacer takes all free width, so the note sits at the right edge.
        if (isMedium) {
            staleText?.let {
                Spacer(modifier = GlanceModifier.defaultWeight())
                Text(
                    text = it,
                    style = TextStyle(
                        color = WidgetPalette.tertiaryText,
                        fontSize = adaptiveWidgetSp(9.5f, fontScale, 1.03f),
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

/*
 * Returns row content for the small status layout, drawing an optional bottom line and an optional
 * stale text, each on one line and each left out when null.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal fun smallStatusWidgetLayoutRowContent(
    bottomLine: String?,
    fontScale: Float,
    staleText: String?,
): @Composable RowScope.() -> Unit = {
    if (bottomLine != null) {
        // The size drops from 12f to 11f before scaling once the line exceeds 10 characters, e.g.
        // an 11-character line uses 11f.
        Text(
            text = bottomLine,
            style = TextStyle(
                color = WidgetPalette.secondaryText,
                fontSize = adaptiveWidgetSp(if (bottomLine.length > 10) 11f else 12f, fontScale),
            ),
            maxLines = 1,
        )
    }
    if (staleText != null) {
        // The weighted spacer is added only when both texts show, pushing the stale text to the
        // row's end.
        if (bottomLine != null) {
            Spacer(modifier = GlanceModifier.defaultWeight())
        }
        Text(
            text = staleText,
            style = TextStyle(
                color = WidgetPalette.tertiaryText,
                fontSize = adaptiveWidgetSp(10.5f, fontScale),
            ),
            maxLines = 1,
        )
    }
}

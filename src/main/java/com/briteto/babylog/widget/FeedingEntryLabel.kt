/*
 * Draws the fixed one-line feeding entry text, bold in the strong feeding color, with a 13.5 base
 * size scaled through adaptiveWidgetSp by the caller's font scale.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

@Composable
internal fun FeedingEntryLabel(
    fontScale: Float,
) {
    Text(
        text = "记喂奶 ›",
        style = TextStyle(
            color = WidgetPalette.feedStrong,
            fontSize = adaptiveWidgetSp(13.5f, fontScale),
            fontWeight = FontWeight.Bold
        ),
        maxLines = 1
    )
}

/*
 * Draws a caller-supplied sleep entry label on one line, bold in the strong sleep color, at base
 * size 13.5 scaled by the caller's font scale.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

@Composable
internal fun SleepEntryLabel(
    fontScale: Float,
    sleepLabel: String,
) {
    Text(
        text = sleepLabel,
        style = TextStyle(
            color = WidgetPalette.sleepStrong,
            fontSize = adaptiveWidgetSp(13.5f, fontScale),
            fontWeight = FontWeight.Bold
        ),
        maxLines = 1
    )
}

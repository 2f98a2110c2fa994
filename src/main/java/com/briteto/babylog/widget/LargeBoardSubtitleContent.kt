/*
 * Shows a fixed one-line hint under the large board's title, in secondary colour at a font size
 * that scales with fontScale.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

@Composable
internal fun LargeBoardSubtitleContent(
    fontScale: Float,
) {
    Text(
                text = "点按打开宝记",
                style = TextStyle(
                    color = WidgetPalette.secondaryText,
                    fontSize = adaptiveWidgetSp(13f, fontScale),
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
            )
}

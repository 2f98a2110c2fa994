/*
 * Shows a single line of fixed text in the secondary color at a 13 base size scaled by fontScale.
 * It takes no layout scope, so it can be placed in any Glance container.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal class TogetherLargeTapToOpenHint(private val fontScale: Float) {

    @Composable
    operator fun invoke() {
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
}

/*
 * Renders a card action button's label as one bold, centered line, sized through adaptiveWidgetSp
 * with the widget font scale.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

@Composable
private fun CardActionButtonLabel(
    button: QuickRecordButtonSpec,
    fg: ColorProvider,
    buttons: List<QuickRecordButtonSpec>,
    fontScale: Float,
) {
    // The base size drops to 10.5 only when the card has more than one button and the label has at
    // least five characters. A lone button keeps 12.5 at any label length.
    val lineFontSp = if (buttons.size > 1 && button.label.length >= 5) 10.5f else 12.5f
    Text(
        text = button.label,
        style = TextStyle(
            color = fg,
            fontSize = adaptiveWidgetSp(lineFontSp, fontScale, 1.03f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        ),
        maxLines = 1
    )
}

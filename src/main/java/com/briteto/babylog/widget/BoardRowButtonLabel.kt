/*
 * Renders one quick-record button's label as a single bold, centered line. The base font size
 * shrinks as the label gets longer or space gets tighter, then scales with the widget font scale.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

@Composable
private fun BoardRowButtonLabel(
    button: QuickRecordButtonSpec,
    fg: ColorProvider,
    compact: Boolean,
    buttons: List<QuickRecordButtonSpec>,
    fontScale: Float,
) {
    // Branches are checked in order, so compact always gives 10. Otherwise a five-character label
    // among two or more buttons gives 10.2, a six-character label on a lone button gives 10.5, and
    // a five-character lone label gets 11.5.
    val lineFontSp = when {
        compact -> 10f
        buttons.size >= 2 && button.label.length >= 5 -> 10.2f
        button.label.length >= 6 -> 10.5f
        else -> 11.5f
    }
    Text(
        text = button.label,
        style = TextStyle(
            color = fg,
            fontSize = adaptiveWidgetSp(lineFontSp, fontScale, 1.03f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        ),
        maxLines = 1,
    )
}

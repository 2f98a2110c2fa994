/*
 * Builds the inside of one row for the privacy-hidden board. It shows an optional category badge,
 * then the label, then the row's buttons. The badge decision reads the current widget size from
 * LocalSize, so the layout can change when the host resizes the widget.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

@Composable
internal fun RowScope.HiddenPrivacyRowContent(
    kind: QuickRecordResolvedKind,
    fontScale: Float,
    label: String,
    rowHeight: Float,
    buttons: List<QuickRecordButtonSpec>,
    appWidgetId: Int,
) {
    val size = LocalSize.current
    // The category badge only fits on wide enough widgets.
    if (size.width.value >= 220f) {
        CategoryGlyphBadge(kind = kind, fontScale = fontScale)
        Spacer(GlanceModifier.width(7.dp))
    }
    // defaultWeight gives the label all width left over after the badge and buttons, so on narrow
    // widgets the label gets shorter (cut to one line) while the buttons keep their size.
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
    BoardRowButtons(rowHeightDp = rowHeight, buttons = buttons, appWidgetId = appWidgetId, fontScale = fontScale)
}

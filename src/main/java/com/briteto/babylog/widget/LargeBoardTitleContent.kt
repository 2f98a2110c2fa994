/*
 * Lays out the large board's header line: the display name, then an age label when the mode
 * allows, then a weighted spacer that pushes any stale text to the far edge.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

@Composable
internal fun RowScope.LargeBoardTitleContent(
    snapshot: WidgetSnapshot,
    fontScale: Float,
    privacyMode: WidgetPrivacyMode,
    staleText: String?,
) {
    Text(
        text = snapshot.displayName,
        style = TextStyle(
            color = WidgetPalette.primaryText,
            fontSize = adaptiveWidgetSp(14f, fontScale),
            fontWeight = FontWeight.Bold,
        ),
        maxLines = 1,
    )
    // The age label appears only in DETAILED mode and only when ageText has visible content, so
    // null or blank values add neither the text nor its 6dp gap.
    if (privacyMode == WidgetPrivacyMode.DETAILED && !snapshot.ageText.isNullOrBlank()) {
        Spacer(GlanceModifier.width(6.dp))
        Text(
            text = snapshot.ageText,
            style = TextStyle(
                color = WidgetPalette.secondaryText,
                fontSize = adaptiveWidgetSp(11.5f, fontScale),
            ),
            maxLines = 1,
        )
    }
    // The spacer takes all the free width, so the stale text lines up with the end of the row
    // whether or not the age is shown.
    Spacer(GlanceModifier.defaultWeight())
    // Passing null hides the stale text. An empty string still adds an empty Text element.
    if (staleText != null) {
        Text(
            text = staleText,
            style = TextStyle(
                color = WidgetPalette.tertiaryText,
                fontSize = adaptiveWidgetSp(10f, fontScale, 1.03f),
            ),
            maxLines = 1,
        )
    }
}

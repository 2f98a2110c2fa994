/*
 * Fills a column with a board row's text: a bold primary label, then either a live sleep timer or
 * an optional secondary line. Each text size drops one step once its string passes ten characters,
 * then goes through adaptiveWidgetSp with the widget font scale.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import java.time.Instant

@Composable
internal fun ColumnScope.BoardRowViewContent(
    primaryLabel: String,
    model: ResolvedCardModel,
    now: Instant,
    subText: String?,
    fontScale: Float,
    hostPackageName: String,
) {
    // An 11-character label starts from 10.5 instead of 12.
    val primaryFontSp = if (primaryLabel.length > 10) 10.5f else 12f
    Text(
        text = primaryLabel,
        style = TextStyle(
            color = WidgetPalette.primaryText,
            fontSize = adaptiveWidgetSp(primaryFontSp, fontScale, 1.03f),
            fontWeight = FontWeight.Bold
        ),
        maxLines = 1
    )
    // The timer needs a start time, so an ongoing sleep without eventAt falls through to subText.
    // When subText is also null, only the primary label shows.
    if (model.isOngoingSleep && model.eventAt != null) {
        SleepChronometerView(model.eventAt, now, fontScale, targetDp = 11.5f, hostPackageName = hostPackageName)
    } else if (subText != null) {
        val subFontSp = if (subText.length > 10) 9.5f else 10.5f
        Text(
            text = subText,
            style = TextStyle(
                color = WidgetPalette.secondaryText,
                fontSize = adaptiveWidgetSp(subFontSp, fontScale, 1.03f)
            ),
            maxLines = 1
        )
    }
}

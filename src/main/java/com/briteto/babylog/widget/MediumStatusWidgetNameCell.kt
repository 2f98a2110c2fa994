/*
 * Draws the name line of the medium status widget inside a caller's Row. The line is a bold
 * display name, optionally followed by the age and a view-only marker. Each optional piece brings
 * its own 6 dp spacer, so an absent piece leaves no gap. Text sizes go through adaptiveWidgetSp
 * with fontScale, from 13.5 for the name down to 11.5 and 10.5, and every text is held to one
 * line.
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

internal class MediumStatusWidgetNameCell(
    private val snapshot: WidgetSnapshot,
    private val fontScale: Float,
    private val privacyMode: WidgetPrivacyMode,
) {
    @Composable
    operator fun invoke(row: RowScope) {
        with(row) {
            Text(
                text = snapshot.displayName,
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(13.5f, fontScale),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            // The age is only shown in detailed privacy mode.
            snapshot.ageText?.takeIf { privacyMode == WidgetPrivacyMode.DETAILED }?.let { age ->
                Spacer(GlanceModifier.width(6.dp))
                Text(
                    text = age,
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(11.5f, fontScale),
                    ),
                    maxLines = 1,
                )
            }
            // The view-only marker appears only when recording is not allowed and the snapshot's
            // load state is anything other than NOT_LOADED. A snapshot that has not loaded yet
            // shows no marker even when canRecord is false.
            if (!snapshot.canRecord && snapshot.loadState != WidgetSnapshotLoadState.NOT_LOADED) {
                Spacer(GlanceModifier.width(6.dp))
                Text(
                    text = "仅查看",
                    style = TextStyle(
                        color = WidgetPalette.tertiaryText,
                        fontSize = adaptiveWidgetSp(10.5f, fontScale),
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

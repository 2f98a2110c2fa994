/*
 * Builds one baby's row in the small widget, with the bold display name at the start and a sleep
 * label pushed to the end by a weighted spacer. The label and its color depend on the snapshot's
 * load state and on whether an ongoing sleep start is given.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import java.time.Instant

internal fun smallTogetherBabyRowContent(
    snapshot: WidgetSnapshot,
    fontScale: Float,
    ongoingStart: Instant?,
): @Composable RowScope.() -> Unit = {
    Text(
        text = snapshot.displayName,
        style = TextStyle(
            color = WidgetPalette.primaryText,
            fontSize = adaptiveWidgetSp(12f, fontScale, 1.04f),
            fontWeight = FontWeight.Bold,
        ),
        maxLines = 1,
    )
    Spacer(modifier = GlanceModifier.defaultWeight())
    // Sleep state is only shown once the snapshot has loaded.
    val sleepLabel = when {
        snapshot.loadState != WidgetSnapshotLoadState.READY -> null
        // Any non-null start counts as asleep, whatever its value, and the same null check picks
        // the stronger sleep color below.
        ongoingStart != null -> "☾ 睡觉中"
        else -> "醒着"
    }
    if (sleepLabel != null) {
        // When the label is null, the row holds only the name and the spacer.
        Text(
            text = sleepLabel,
            style = TextStyle(
                color = if (ongoingStart != null) WidgetPalette.sleepStrong else WidgetPalette.secondaryText,
                fontSize = adaptiveWidgetSp(10.5f, fontScale, 1.03f),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}

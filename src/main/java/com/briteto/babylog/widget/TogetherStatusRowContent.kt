/*
 * Places two babies' snapshots side by side in one row, each in a TogetherStatusBabyColumn that
 * gets the same now, zone, font scale and host package. Both columns take defaultWeight and fill
 * the height, so they split the row's remaining width equally. Between them sits a fixed strip: an
 * 8dp gap, a 1dp-wide divider that fills the height with a drawable background, and another 8dp
 * gap.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.width
import com.briteto.babylog.R
import java.time.Instant
import java.time.ZoneId

@Composable
internal fun RowScope.TogetherStatusRowContent(
    first: WidgetSnapshot,
    now: Instant,
    zone: ZoneId,
    fontScale: Float,
    hostPackageName: String,
    second: WidgetSnapshot,
) {
    TogetherStatusBabyColumn(
        first,
        now,
        zone,
        fontScale,
        hostPackageName,
        GlanceModifier.defaultWeight().fillMaxHeight()
    )
    Spacer(modifier = GlanceModifier.width(8.dp))
    // Vertical divider between the two babies
    Box(
        modifier = GlanceModifier.width(1.dp)
            .fillMaxHeight()
            .background(ImageProvider(R.drawable.widget_vertical_divider))
    ) {}
    Spacer(modifier = GlanceModifier.width(8.dp))
    TogetherStatusBabyColumn(
        second,
        now,
        zone,
        fontScale,
        hostPackageName,
        GlanceModifier.defaultWeight().fillMaxHeight()
    )
}

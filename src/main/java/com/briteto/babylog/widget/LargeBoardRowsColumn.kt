/*
 * Renders the large board's rows by resolving a card model for each slot and then drawing it
 * inside a full-width Box.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Box
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import java.time.Instant
import java.time.ZoneId

@Composable
internal fun ColumnScope.LargeBoardRowsColumn(
    slots: List<QuickRecordBoardSlot>,
    snapshot: WidgetSnapshot,
    privacyMode: WidgetPrivacyMode,
    now: Instant,
    zone: ZoneId,
    appWidgetId: Int,
    rowHeight: Float,
    fontScale: Float,
    hostPackageName: String,
) {
    // Each model is resolved with the LARGE_4X4 size class, using the same snapshot, privacy mode,
    // time and zone for every slot, so all rows use a consistent view of the data.
    slots.forEachIndexed { index, slot ->
        val model = resolveCardModel(
            slot.kind, slot.isAutomaticMilk,
            snapshot, privacyMode,
            com.briteto.babylog.widget.QuickRecordSizeClass.LARGE_4X4,
            now, zone,
        )
        // The first row sits flush at the top and each later row is offset by 3dp, which matches
        // the spacing of the privacy-row column.
        Box(
                        GlanceModifier
                            .fillMaxWidth()
                            .padding(top = if (index > 0) 3.dp else 0.dp),
                        content = {
                            LargeBoardRowContent(model, snapshot, appWidgetId, now, rowHeight, fontScale, hostPackageName)
                        },
                    )
    }
}

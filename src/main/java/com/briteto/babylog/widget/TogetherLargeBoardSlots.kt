/*
 * Turns each board slot into one row of the large widget board. For every slot it calls
 * resolveTogetherRowModel with both snapshots, the privacy mode and the shared now and zone, then
 * renders the resulting model with TogetherBoardRowView. Because all slots receive the same now
 * and zone, every row is resolved against one instant.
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

internal class TogetherLargeBoardSlots(
    private val slots: List<QuickRecordBoardSlot>,
    private val first: WidgetSnapshot,
    private val second: WidgetSnapshot,
    private val privacyMode: WidgetPrivacyMode,
    private val now: Instant,
    private val zone: ZoneId,
    private val appWidgetId: Int,
    private val rowHeight: Float,
    private val fontScale: Float,
) {

    @Composable
    operator fun invoke(column: ColumnScope) = with(column) {
        // Slot order decides row order, and an empty slot list draws nothing.
        slots.forEachIndexed { i, slot ->
            // The large board always resolves rows for the 4x4 size class.
            val rowModel = resolveTogetherRowModel(
                slot.kind,
                slot.isAutomaticMilk,
                first,
                second,
                privacyMode,
                QuickRecordSizeClass.LARGE_4X4,
                now,
                zone,
            )
            // As in the hidden-privacy rows, only rows after the first get a 3dp top gap, so
            // spacing stays consistent between the two board variants.
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .padding(top = if (i > 0) 3.dp else 0.dp),
                content = {
                    TogetherBoardRowView(
                        model = rowModel,
                        appWidgetId = appWidgetId,
                        rowHeightDp = rowHeight,
                        fontScale = fontScale,
                    )
                },
            )
        }
    }
}

/*
 * Stacks one privacy-row card per entry, each as a full-width Box. The entries are (kind, label,
 * buttons) triples.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Box
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding

@Composable
internal fun ColumnScope.HiddenPrivacyRowsColumn(
    rowsWithButtons: List<Triple<QuickRecordResolvedKind, String, List<QuickRecordButtonSpec>>>,
    rowHeight: Float,
    fontScale: Float,
    appWidgetId: Int,
) {
    // Only rows after the first get a 3dp top gap. For example, three entries give 6dp of total
    // spacing, and an empty list draws nothing.
    rowsWithButtons.forEachIndexed { index,
            (kind, label, buttons, ),
        ->
        Box(
                        GlanceModifier
                            .fillMaxWidth()
                            .padding(top = if (index > 0) 3.dp else 0.dp),
                        content = {
                            HiddenPrivacyRowWrapper(rowHeight, kind, fontScale, label, buttons, appWidgetId)
                        },
                    )
    }
}

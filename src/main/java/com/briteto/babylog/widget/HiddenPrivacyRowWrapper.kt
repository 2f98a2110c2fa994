/*
 * Wraps the privacy-row content in a full-width card Row of the given height, with a drawable
 * background, rounded corners and asymmetric side padding. Content is vertically centred and
 * packed from the start.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import com.briteto.babylog.R

@Composable
internal fun HiddenPrivacyRowWrapper(
    rowHeight: Float,
    kind: QuickRecordResolvedKind,
    fontScale: Float,
    label: String,
    buttons: List<QuickRecordButtonSpec>,
    appWidgetId: Int,
) {
    // The same rowHeight sets this card's height and is also passed down to the row buttons, so
    // both stay in step when the height changes. A 12dp corner radius and an 8dp start / 6dp end
    // inset frame the content inside the card.
    Row(
                    GlanceModifier
                        .fillMaxWidth()
                        .height(rowHeight.dp)
                        .cornerRadius(12.dp)
                        .background(ImageProvider(R.drawable.widget_row_card_background))
                        .padding(start = 8.dp, end = 6.dp),
                    horizontalAlignment = Alignment.Horizontal.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        HiddenPrivacyRowContent(kind, fontScale, label, rowHeight, buttons, appWidgetId)
                    },
                )
}

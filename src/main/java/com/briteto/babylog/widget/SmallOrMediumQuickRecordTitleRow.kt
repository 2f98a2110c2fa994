/*
 * Renders the title row of a small or medium quick-record card. The snapshot's display name goes
 * on the left, and the record type title goes on the right, tinted by categoryStrongColor for the
 * model's kind.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal class SmallOrMediumQuickRecordTitleRow(
    private val snapshot: WidgetSnapshot,
    private val fontScale: Float,
    private val model: ResolvedCardModel,
) {
    @Composable
    operator fun RowScope.invoke() {
        val model = model
        val snapshot = snapshot
        val fontScale = fontScale
        Text(
            text = snapshot.displayName,
            style = TextStyle(
                color = WidgetPalette.primaryText,
                fontSize = adaptiveWidgetSp(13f, fontScale),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
        // The weighted spacer absorbs all spare width, which holds the name and the type title at
        // opposite ends of the row.
        Spacer(modifier = GlanceModifier.defaultWeight())
        Text(
            text = model.typeTitle,
            style = TextStyle(
                color = categoryStrongColor(model.kind),
                fontSize = adaptiveWidgetSp(11.5f, fontScale),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}

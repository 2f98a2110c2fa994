/*
 * Lays out the large board's header inside the caller's row: the pair title in bold on the left
 * and, when staleText is present, a smaller tertiary-colored note on the right. The RowScope
 * receiver is needed for the weighted spacer between them.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal class TogetherLargeBoardTitleRow(
    private val together: WidgetRenderState.TogetherContent,
    private val fontScale: Float,
    private val staleText: String?,
) {

    @Composable
    operator fun invoke(row: RowScope) = with(row) {
                    // The title is capped at one line and sized from a 14 base, which is larger
                    // than the titles in the small and medium rows.
                    Text(
                        text = together.pairTitle,
                        style = TextStyle(
                            color = WidgetPalette.primaryText,
                            fontSize = adaptiveWidgetSp(14f, fontScale),
                            fontWeight = FontWeight.Bold,
                        ),
                        maxLines = 1,
                    )
                    // The weighted spacer pushes the stale note to the right edge. When staleText
                    // is null, the spacer simply fills the space after the title.
                    Spacer(modifier = GlanceModifier.defaultWeight())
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
}

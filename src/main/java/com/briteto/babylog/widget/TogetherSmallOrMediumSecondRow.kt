/*
 * Fills the caller's row with two stacked bold clock lines taken from model and, on medium layouts
 * only, a stale note at the right end. Each clock line chooses its own font size, and the choice
 * depends both on that line's length and on whether the layout is medium.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal class TogetherSmallOrMediumSecondRow(
    private val isMedium: Boolean,
    private val staleText: String?,
    private val fontScale: Float,
    private val model: TogetherResolvedRowModel,
) {

    @Composable
    operator fun invoke(row: RowScope) = with(row) {
                // The weighted column takes all width not used by the stale note, so the note
                // keeps its natural width at the right edge.
                Column(modifier = GlanceModifier.defaultWeight()) {
                    // On small layouts (isMedium false), a line longer than 10 characters drops
                    // from 12.5 to 10.5. An 11-character line gets 10.5 when small but 12.5 when
                    // medium, and a line of exactly 10 characters gets 12.5 either way.
                    Text(
                        text = model.firstClockLine,
                        style = TextStyle(
                            color = WidgetPalette.primaryText,
                            fontSize = adaptiveWidgetSp(
                                if (model.firstClockLine.length > 10 && !isMedium) 10.5f else 12.5f,
                                fontScale,
                                1.04f,
                            ),
                            fontWeight = FontWeight.Bold,
                        ),
                        maxLines = 1,
                    )
                    Spacer(modifier = GlanceModifier.height(2.dp))
                    // The size is chosen independently of the first line, so the two clock lines
                    // can end up at different sizes.
                    Text(
                        text = model.secondClockLine,
                        style = TextStyle(
                            color = WidgetPalette.primaryText,
                            fontSize = adaptiveWidgetSp(
                                if (model.secondClockLine.length > 10 && !isMedium) 10.5f else 12.5f,
                                fontScale,
                                1.04f,
                            ),
                            fontWeight = FontWeight.Bold,
                        ),
                        maxLines = 1,
                    )
                }
                // On small layouts the stale note is never drawn, even when staleText is set. A
                // null staleText also hides it on medium layouts.
                if (isMedium && staleText != null) {
                    Text(
                        text = staleText,
                        style = TextStyle(
                            color = WidgetPalette.tertiaryText,
                            fontSize = adaptiveWidgetSp(9.5f, fontScale, 1.02f),
                        ),
                        maxLines = 1,
                    )
                }
    }
}

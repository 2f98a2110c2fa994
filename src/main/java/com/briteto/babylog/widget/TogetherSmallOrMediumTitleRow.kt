/*
 * Lays out the small or medium header inside the caller's row: the pair title on the left and the
 * row model's type title on the right, colored by the model's kind. The weighted spacer between
 * them needs the RowScope receiver.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal class TogetherSmallOrMediumTitleRow(
    private val together: WidgetRenderState.TogetherContent,
    private val isMedium: Boolean,
    private val fontScale: Float,
    private val model: TogetherResolvedRowModel,
) {

    @Composable
    operator fun invoke(row: RowScope) = with(row) {
                // On small layouts, a pair title longer than 6 characters shrinks from 13 to 11.
                // For example, a 7-character title gets 11 when small but 13 when medium. Length
                // is counted in String.length units.
                Text(
                    text = together.pairTitle,
                    style = TextStyle(
                        color = WidgetPalette.primaryText,
                        fontSize = adaptiveWidgetSp(
                            if (!isMedium && together.pairTitle.length > 6) 11f else 13f,
                            fontScale,
                            1.04f,
                        ),
                        fontWeight = FontWeight.Bold,
                    ),
                    maxLines = 1,
                )
                Spacer(modifier = GlanceModifier.defaultWeight())
                // The type title always uses an 11.5 base size, whatever the layout. Its color
                // comes from categoryStrongColor of model.kind, so it matches the category tint
                // used elsewhere.
                Text(
                    text = model.typeTitle,
                    style = TextStyle(
                        color = categoryStrongColor(model.kind),
                        fontSize = adaptiveWidgetSp(11.5f, fontScale, 1.04f),
                        fontWeight = FontWeight.Bold,
                    ),
                    maxLines = 1,
                )
    }
}

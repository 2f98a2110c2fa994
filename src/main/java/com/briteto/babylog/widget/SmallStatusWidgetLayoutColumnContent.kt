package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

// Column content of the small status layout; both lines are required here.
internal fun smallStatusWidgetLayoutColumnContent(
    bottomLine: String?,
    fontScale: Float,
    staleText: String?,
): @Composable ColumnScope.() -> Unit = {
    Text(
        text = requireNotNull(bottomLine),
        style = TextStyle(
            color = WidgetPalette.secondaryText,
            fontSize = adaptiveWidgetSp(11f, fontScale),
        ),
        maxLines = 1,
    )
    Text(
        text = requireNotNull(staleText),
        style = TextStyle(
            color = WidgetPalette.tertiaryText,
            fontSize = adaptiveWidgetSp(10f, fontScale),
        ),
        maxLines = 1,
    )
}

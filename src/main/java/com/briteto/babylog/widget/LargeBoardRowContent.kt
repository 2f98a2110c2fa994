/*
 * Forwards a resolved card model and its shared rendering settings to BoardRowView for one
 * large-board row.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import java.time.Instant

@Composable
internal fun LargeBoardRowContent(
    rowModel: ResolvedCardModel,
    snapshot: WidgetSnapshot,
    appWidgetId: Int,
    now: Instant,
    rowHeight: Float,
    fontScale: Float,
    hostPackageName: String,
) {
    BoardRowView(
                model = rowModel,
                snapshot = snapshot,
                appWidgetId = appWidgetId,
                now = now,
                rowHeightDp = rowHeight,
                fontScale = fontScale,
                hostPackageName = hostPackageName,
            )
}

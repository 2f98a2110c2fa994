/*
 * Builds the headline time row of a small or medium quick-record card inside a Glance row. One of
 * three leads is drawn: a live sleep chronometer, the model's clock text with an optional inline
 * detail, or a placeholder message. Medium cards then append today's line at the trailing end.
 * Font sizes depend on isMedium and on text length.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import java.time.Instant

internal class SmallOrMediumQuickRecordTimeRow(
    private val model: ResolvedCardModel,
    private val now: Instant,
    private val fontScale: Float,
    private val isMedium: Boolean,
    private val hostPackageName: String,
    private val snapshot: WidgetSnapshot,
) {
    @Composable
    operator fun RowScope.invoke() {
        val model = model
        val now = now
        val fontScale = fontScale
        val isMedium = isMedium
        val hostPackageName = hostPackageName
        val snapshot = snapshot
        // A running sleep takes priority over clockText, but only when eventAt is known. Without
        // eventAt, control falls through to the clock or placeholder branch.
        if (model.isOngoingSleep && model.eventAt != null) {
            SleepChronometerView(
                asleepSince = model.eventAt,
                now = now,
                fontScale = fontScale,
                targetDp = if (isMedium) 21f else 18f,
                hostPackageName = hostPackageName,
            )
        } else if (model.clockText != null) {
            // Size steps down with length. "08:30" (5 characters) gets 22f on medium and 20f on
            // small, an 8-character text gets 18f and 15.5f, and anything over 9 characters gets
            // 16.5f and 13.5f.
            val timeSp = when {
                model.clockText.length <= 5 -> if (isMedium) 22f else 20f
                model.clockText.length <= 9 -> if (isMedium) 18f else 15.5f
                else -> if (isMedium) 16.5f else 13.5f
            }
            Text(
                text = model.clockText,
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(timeSp, fontScale, 1.05f),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            model.inlineDetail?.let {
                // On small cards the detail is dropped once the clock text exceeds 8 characters,
                // leaving room for the time.
                if (isMedium || model.clockText.length <= 8) {
                    Spacer(modifier = GlanceModifier.width(6.dp))
                    Text(
                        text = it,
                        style = TextStyle(
                            color = WidgetPalette.secondaryText,
                            fontSize = adaptiveWidgetSp(11f, fontScale, 1.04f),
                        ),
                        maxLines = 1,
                    )
                }
            }
        } else {
            // NOT_LOADED is tested first, so the loading text wins even when bounded14d is set.
            // Either bounded14d or EMPTY_14D selects the 14-day message.
            val empty = when {
                snapshot.loadState == WidgetSnapshotLoadState.NOT_LOADED -> "加载中…"
                snapshot.bounded14d || snapshot.loadState == WidgetSnapshotLoadState.EMPTY_14D ->
                    "14天内没有记录"
                else -> "还没有记录"
            }
            // Only the 14-day message is longer than 6 characters, so on small cards it alone
            // drops to 12.5f.
            Text(
                text = empty,
                style = TextStyle(
                    color = WidgetPalette.secondaryText,
                    fontSize = adaptiveWidgetSp(
                        if (empty.length > 6 && !isMedium) 12.5f else 14f,
                        fontScale,
                        1.04f,
                    ),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
        }
        // This runs after every branch, including the chronometer one.
        if (isMedium && model.todayLine != null) {
            Spacer(modifier = GlanceModifier.defaultWeight())
            Text(
                text = model.todayLine,
                style = TextStyle(
                    color = WidgetPalette.secondaryText,
                    fontSize = adaptiveWidgetSp(11.5f, fontScale, 1.04f),
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
            )
        }
    }
}

/*
 * Builds up to two tappable entry boxes inside a widget column, one for feeding and one for sleep,
 * each drawn only when its flag is true. Both boxes use the same weighted, 48dp-tall, padded
 * shape. Each right-aligns its label and carries a test tag. On tap, each starts MainActivity with
 * parameters from WidgetIntents.tapParameters, built from the widget id and a tap action. The
 * sleep box reads the snapshot to pick its action, so its label and action always change together.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.semantics.semantics
import androidx.glance.semantics.testTag
import com.briteto.babylog.MainActivity

@Composable
internal fun ColumnScope.MediumStatusWidgetEntries(
    showFeedingEntry: Boolean,
    appWidgetId: Int,
    showSleepEntry: Boolean,
    snapshot: WidgetSnapshot,
    fontScale: Float
) {
    if(showFeedingEntry) {
        // defaultWeight lets this box share the column's leftover space with the other weighted
        // children, such as the sleep box when both are shown.
        val modifier = GlanceModifier
            .defaultWeight()
            .height(48.dp)
            .padding(horizontal = 6.dp)
        Box(
            modifier = modifier.semantics { testTag = "widget-action-feeding" }
                .clickable(
                    onClick = actionStartActivity<MainActivity>(
                        parameters = WidgetIntents.tapParameters(
                            appWidgetId,
                            WidgetTapAction.RECORD_FEEDING
                        )
                    )
                ),
            contentAlignment = Alignment.CenterEnd,
        ) {
            FeedingEntryLabel(
                fontScale = fontScale,
            )
        }
    }
    if(showSleepEntry) {
        // A non-null ongoing start means a sleep is in progress, so the entry offers to record
        // waking. A null start offers to record a new sleep.
        val isSleeping = snapshot.sleep.ongoingStartAt != null
        val tap = if(isSleeping) WidgetTapAction.RECORD_WAKE else WidgetTapAction.RECORD_SLEEP
        val label = if(isSleeping) "记醒来 ›" else "记睡眠 ›"
        val sleepModifier = GlanceModifier
            .defaultWeight()
            .height(48.dp)
            .padding(horizontal = 6.dp)
        Box(
            modifier = sleepModifier.semantics { testTag = "widget-action-sleep" }
                .clickable(
                    onClick = actionStartActivity<MainActivity>(
                        parameters = WidgetIntents.tapParameters(
                            appWidgetId,
                            tap
                        )
                    )
                ),
            contentAlignment = Alignment.CenterEnd,
        ) {
            SleepEntryLabel(
                fontScale = fontScale,
                sleepLabel = label
            )
        }
    }
}

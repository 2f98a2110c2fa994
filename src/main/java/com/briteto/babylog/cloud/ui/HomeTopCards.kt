/*
 * Lays out the home screen's feed and sleep cards as a lazy-list item, either full width one above
 * the other or side by side in a row. Each card is a lambda that takes the modifier for its slot,
 * so the same card code serves both layouts. Visibility is worked out per card from the tracked
 * types and from live state: a running nursing timer or an ongoing sleep. Each card receives the
 * flashFor result for its own type key.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.ui.BabyLogSpacing
import java.time.Instant
import java.time.LocalDate

@Composable
fun LazyItemScope.HomeTopCards(
    status: HomeStatus,
    trackingTypes: Set<String>,
    stacked: Boolean,
    model: CloudViewModel,
    birth: LocalDate?,
    loadingEmptyTimeline: Boolean,
    now: Instant,
    writable: Boolean,
    enabled: Boolean,
    actions: RecordActions,
    timer: State<NursingTimerState?>,
    flash: Pair<String, Int>?
) {
    // List order matters: index 0 must be the feed card and index 1 the sleep card, because the
    // stacked branch maps indexes to showFeed and showSleep.
    val topCardSections: List<@Composable (Modifier) -> Unit> = listOf(
        { cardModifier ->
            FeedCard(
                model = model,
                birth = birth,
                feed = status.feed,
                unknown = status.feedUnknown,
                todayIncomplete = status.todayIncomplete,
                loadingEmptyTimeline = loadingEmptyTimeline,
                timer = timer.value,
                now = now,
                writable = writable,
                enabled = enabled,
                actions = actions,
                flash = flashFor(flash, "feeding"),
                modifier = cardModifier
            )
        },
        { cardModifier ->
            SleepCard(
                sleep = status.sleep,
                sleepUnknown = status.sleepStateUnknown,
                unknown = status.lastWakeUnknown,
                todayIncomplete = status.todayIncomplete,
                loadingEmptyTimeline = loadingEmptyTimeline,
                now = now,
                writable = writable,
                enabled = enabled,
                actions = actions,
                flash = flashFor(flash, "sleep"),
                modifier = cardModifier
            )
        }
    )

    // The feed card stays visible while a nursing timer is running, even if "feeding" is not a
    // tracked type.
    val showFeed = "feeding" in trackingTypes || timer.value != null
    // Likewise, an ongoing sleep keeps the sleep card visible when "sleep" is not tracked.
    val showSleep = "sleep" in trackingTypes || status.sleep.ongoing != null

    Column(
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.md),
        horizontalAlignment = Alignment.Start
    ) {
        // Cards sit side by side only when both are shown and the layout is not stacked.
        if (stacked || !(showFeed && showSleep)) {
            // For example, with stacked false, showFeed true and showSleep false, this branch runs
            // and draws only the feed card at full width.
            topCardSections.forEachIndexed { index, section ->
                val show = if (index == 0) showFeed else showSleep
                if (show) {
                    section(Modifier.fillMaxWidth())
                }
            }
        } else {

            // Min intrinsic height gives the row the taller card's natural height, so each card's
            // fillMaxHeight makes both the same height.
            val pairModifier = Modifier
                .height(IntrinsicSize.Min)

            Row(
                modifier = pairModifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both cards are known to be shown here, so each is drawn, and equal weights split
                // the width in half, less the 10 dp gap.
                topCardSections.forEach { section ->
                    section(Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
    }
}

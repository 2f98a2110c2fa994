/*
 * Wraps Material 3 pull-to-refresh so the indicator depends on what started the refresh.
 * RefreshableBox remembers whether the current refresh came from a user pull: it shows the full
 * spinner for a pull and a thin top bar otherwise. rememberPullRefresh builds a holder that
 * carries the refreshing flag and a start callback for screens to pass along.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefreshableBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Set only by the box's onRefresh and cleared when refreshing turns false, so it marks a
    // refresh that began with a pull.
    var pulled by remember { mutableStateOf(false) }
    val state = rememberPullToRefreshState()
    // Keyed on refreshing, so once a pulled refresh ends the flag resets, and the next refresh
    // started elsewhere shows the bar instead of the spinner.
    LaunchedEffect(refreshing) { if (!refreshing) pulled = false }
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            pulled = true
            onRefresh()
        },
        modifier = modifier,
        state = state,
        indicator = {
            // Full indicator for user pulls; a thin bar for refreshes started elsewhere.
            when {
                // The spinner also shows while the user drags before any refresh starts, because
                // distanceFraction is above zero then. When refreshing is true without a pull,
                // control falls through to the bar. When neither case holds, no indicator is
                // drawn.
                pulled || (!refreshing && state.distanceFraction > 0f) ->
                    PullToRefreshDefaults.Indicator(
                        state = state,
                        isRefreshing = refreshing,
                        modifier = Modifier.align(Alignment.TopCenter),
                    )
                refreshing -> LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .align(Alignment.TopCenter),
                )
            }
        },
        content = content,
    )
}

/** What a pull-to-refresh screen hands to [RefreshableBox]: whether a refresh runs and how to start one. */
class PullRefresh(val refreshing: Boolean, val start: () -> Unit)

@Composable
fun rememberPullRefresh(refreshing: Boolean, onRefresh: () -> Unit): PullRefresh {
    // start always calls the latest onRefresh, so the holder is rebuilt only when refreshing changes.
    val current = rememberUpdatedState(onRefresh)
    return remember(refreshing) { PullRefresh(refreshing) { current.value() } }
}

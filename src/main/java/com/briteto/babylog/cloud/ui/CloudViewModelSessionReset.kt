/*
 * Resets per-session UI state on each emitted triple of user id, sign-out flag and a number that
 * is never read. Running day and stats jobs are cancelled and their request counters incremented.
 * The day timeline and timer state are emptied, while stats keep only their loaded days. On
 * sign-out, work state and the timer scope are cleared entirely; otherwise only the busy share id
 * is dropped.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CloudViewModelSessionReset(
    private val viewModel: CloudViewModel,
) : FlowCollector<Triple<String?, Boolean, Long>> {
    override suspend fun emit(value: Triple<String?, Boolean, Long>) {
        val userId = value.first
        val signedOut = value.second
        viewModel.dayJob?.cancel()
        ++viewModel.dayRequest
        viewModel.mutableDayTimeline.value = DayTimelineUiState()
        viewModel.statsJob?.cancel()
        ++viewModel.statsRequest
        // Keep the loaded days; reset the rest of the stats state.
        val currentStats = viewModel.mutableStats.value
        viewModel.mutableStats.value = StatsUiState(days = currentStats.days)
        if (signedOut) {
            viewModel.mutableWork.value = CloudWorkUiState()
        } else {
            viewModel.mutableWork.update {
                it.copy(shareBusyBabyId = null)
            }
        }
        viewModel.mutableTimer.value = null
        viewModel.mutableFinishingTimerId.value = null
        if (signedOut) {
            viewModel.displayedTimerScope = null
        } else {
            val signedIn = viewModel.session.value as? AuthState.SignedIn
            if (signedIn != null && userId != null) {
                // The scope is left as it was when the session is not SignedIn or userId is null.
                viewModel.displayedTimerScope = signedIn.userId to userId
            }
        }
    }
}

/*
 * Saves the completed timer's paused state, guarded by an auth check and a current-selection
 * check.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.records.CompletedNursingTimer
import com.briteto.babylog.cloud.records.NursingTimerScope

internal suspend fun CloudViewModel.finishNursingTimerSaved(
    scope: NursingTimerScope,
    completed: CompletedNursingTimer,
    current: AuthState.SignedIn,
    requestedBaby: String,
): Boolean =
    timerStore.saveIfCurrent(
        scope,
        completed.paused,
        { matchesAuth(current) },
        {
            // Runs when the store calls it, so it sees the scope and baby selection at that
            // moment, not at entry.
            currentTimerScope() == scope && isCurrent(current, requestedBaby)
        },
    )

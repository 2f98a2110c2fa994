/*
 * Asks the timer store to clear the saved nursing timer for a scope, built from the last confirmed
 * timer state. The store also gets a guard that checks whether the scope and the signed-in baby
 * are still the active ones.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.records.NursingTimerSaveTarget
import com.briteto.babylog.cloud.records.NursingTimerScope
import com.briteto.babylog.cloud.records.NursingTimerState

internal suspend fun CloudViewModel.clearUnchangedTimerSave(
    scope: NursingTimerScope,
    confirmedState: NursingTimerState?,
    current: AuthState.SignedIn,
    timerScopeKey: CloudViewModel.TimerScopeKey,
): Boolean {
    return timerStore.clearIfUnchanged(
        NursingTimerSaveTarget(
            scope = scope,
            timer = requireNotNull(confirmedState),
        ),
    ) {
        // Both parts must hold: a changed active scope, or a session no longer current for the
        // key's baby, makes the guard false.
        currentTimerScope() == scope &&
            isCurrent(current, timerScopeKey.babyId)
    }
}

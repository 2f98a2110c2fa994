/*
 * Restores the nursing timer for the signed-in user and the key's baby, or yields null.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.records.NursingTimerState

internal suspend fun CloudViewModel.restoreTimerState(
    timerScopeKey: CloudViewModel.TimerScopeKey,
    current: AuthState.SignedIn,
): NursingTimerState? {
    // A key without a baby has nothing to restore.
    val babyId = timerScopeKey.babyId ?: return null
    // A non-writable key drops any stored timer for the baby while the session stays current, and
    // restores nothing.
    if (!timerScopeKey.writable) {
        timerStore.clearBabyIfCurrent(current.userId, babyId) {
            isCurrent(current, babyId)
        }
        return null
    }
    return timerStore.load(current.userId, babyId)
}

/*
 * Saves a nursing timer state for one scope through the timer store, along with two checks the
 * store can use to decide whether the save still applies.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.records.NursingTimerScope
import com.briteto.babylog.cloud.records.NursingTimerState

private class SetTimerSaved(
    private val model: CloudViewModel,
    private val scope: NursingTimerScope,
    private val value: NursingTimerState,
    private val current: AuthState.SignedIn,
    private val babyId: String,
) {
    /**
     * isCurrent holds only if the timer scope is unchanged and the signed-in user is still current
     * for this baby.
     */
    suspend operator fun invoke(): Boolean =
        model.timerStore.saveIfCurrent(
            scope = scope,
            timer = value,
            sessionIsCurrent = { model.matchesAuth(current) },
            isCurrent = { model.currentTimerScope() == scope && model.isCurrent(current, babyId) },
        )
}

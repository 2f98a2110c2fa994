/*
 * Asks the timer store to replace a previously loaded nursing timer state with an adjusted one,
 * and returns the store's Boolean result.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.records.NursingTimerSaveTarget
import com.briteto.babylog.cloud.records.NursingTimerScope
import com.briteto.babylog.cloud.records.NursingTimerState

/**
 * Both checks are passed as lambdas, so the store decides when they run.
 */
internal suspend fun CloudViewModel.adjustNursingStartAccepted(
    scope: NursingTimerScope,
    stored: NursingTimerState,
    adjusted: NursingTimerState,
    actor: AuthState.SignedIn,
    selection: Long,
): Boolean =
    timerStore.saveIfUnchanged(
        NursingTimerSaveTarget(scope, stored),
        adjusted,
        { matchesAuth(actor) },
        adjustNursingStartCanAdjust(selection, actor, scope),
    )

/*
 * Loads the stored nursing timer for the signed-in user and the requested baby, and returns the
 * store's nullable result as is.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.records.NursingTimerState

internal suspend fun CloudViewModel.finishNursingTimerStored(
    current: AuthState.SignedIn,
    requestedBaby: String,
): NursingTimerState? = timerStore.load(current.userId, requestedBaby)

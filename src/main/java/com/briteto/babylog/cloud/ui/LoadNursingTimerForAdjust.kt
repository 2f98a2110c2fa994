/*
 * Loads the nursing timer for the user and baby held in the given scope, or null.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.NursingTimerScope
import com.briteto.babylog.cloud.records.NursingTimerState

internal suspend fun CloudViewModel.loadNursingTimerForAdjust(scope: NursingTimerScope): NursingTimerState? =
    timerStore.load(scope.userId, scope.babyId)

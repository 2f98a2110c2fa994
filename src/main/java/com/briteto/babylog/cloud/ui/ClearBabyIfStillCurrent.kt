/*
 * Asks the timer store to clear this user's baby data, guarded by the given signed-in state still
 * matching auth.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState

internal suspend fun CloudViewModel.clearBabyIfStillCurrent(
    userId: String,
    babyId: String,
    current: AuthState.SignedIn,
): Boolean {
    return timerStore.clearBabyIfCurrent(userId, babyId) { matchesAuth(current) }
}

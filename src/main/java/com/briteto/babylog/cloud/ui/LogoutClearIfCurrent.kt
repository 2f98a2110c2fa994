/*
 * Clears the stored timer through the timer store, passing a check that the model still matches
 * the given auth state, and returns the store's Boolean result.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState

private class LogoutClearIfCurrent(
    private val model: CloudViewModel,
    private val state: AuthState,
) {
    suspend operator fun invoke(): Boolean =
        model.timerStore.clearIfCurrent { model.matchesAuth(state) }
}

/*
 * Asks the timer store whether the signed-in user's account has a timer among the given babies,
 * and returns its Boolean answer.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState

private class RequestLogoutHasTimer(
    private val model: CloudViewModel,
    private val actor: AuthState.SignedIn,
    private val babies: List<String>,
) {
    suspend operator fun invoke(): Boolean =
        model.timerStore.hasAccountTimer(actor.userId, babies)
}

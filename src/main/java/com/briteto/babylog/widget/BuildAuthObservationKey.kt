/*
 * Reduces an auth state to an observation key: identity and readiness come only from a signed-in
 * state, and explicit logout only from a signed-out one.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.auth.AuthState

internal suspend fun buildAuthObservationKey(
    coordinator: WidgetRefreshCoordinator,
    state: AuthState,
    sequence: Long,
): WidgetRefreshCoordinator.AuthObservationKey {
    val signedIn = state as? AuthState.SignedIn
    val signedOut = state as? AuthState.SignedOut
    // Readiness is false when not signed in, since the check runs only on SignedIn.
    val accountReady = signedIn?.takeIf { state -> coordinator.accountReadyCheck(state) }
    return WidgetRefreshCoordinator.AuthObservationKey(
        identity = signedIn?.let(coordinator::toIdentity),
        generation = state.generation,
        explicitLogout = signedOut?.explicitLogout == true,
        recoveryHeld = state.recovery != null,
        accountReady = accountReady != null,
    )
}

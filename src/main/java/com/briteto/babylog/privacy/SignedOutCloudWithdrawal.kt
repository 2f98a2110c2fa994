/*
 * Withdraws cloud-sync consent while signed out, aborting with SESSION_CHANGED whenever the auth
 * state stops being SignedOut at the expected generation. It checks the state, clears the
 * environment's cloud cache, and checks the state again. It then logs out at that generation and
 * requires the result to be an explicit logout exactly one generation later. Only then does it
 * withdraw the consent, on the IO dispatcher.
 */
package com.briteto.babylog.privacy

import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun withdrawSignedOutCloudConsent(
    auth: AuthRepository,
    cache: CloudCache,
    environment: String,
    consent: PrivacyConsentStore,
    expectedGeneration: Long = auth.state.value.generation,
) {
    fun current() = auth.state.value.let { it is AuthState.SignedOut && it.generation == expectedGeneration }
    if (!current()) throw AuthException(AuthFailure.SESSION_CHANGED)
    // The same check is handed to the cache while it clears.
    cache.clearEnvironment(environment) { current() }
    if (!current()) throw AuthException(AuthFailure.SESSION_CHANGED)
    auth.logout(expectedGeneration)
    val state = auth.state.value as? AuthState.SignedOut
    // Example: with expectedGeneration 4, only an explicit-logout SignedOut state at generation 5
    // passes.
    if (state == null || state.generation != expectedGeneration + 1 || !state.explicitLogout) {
        throw AuthException(AuthFailure.SESSION_CHANGED)
    }
    withContext(Dispatchers.IO) {
        // The whole state is compared again after the dispatcher switch, so a change in between
        // aborts before consent is withdrawn.
        if (auth.state.value != state) throw AuthException(AuthFailure.SESSION_CHANGED)
        consent.withdraw(PrivacyScope.CLOUD_SYNC)
    }
}

package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState

internal class AuthStateTriple(
    private val model: CloudViewModel,
) {
    // The second combined value is ignored; the generation is read from the auth state itself.
    suspend operator fun invoke(
        state: AuthState,
        @Suppress("UNUSED_PARAMETER") other: Long,
    ): Triple<String?, Long, Boolean> {
        // Any state other than SignedIn gives a null uid, so accepted is false without consulting
        // privacy.
        val uid = (state as? AuthState.SignedIn)?.userId
        val accepted = uid != null && model.privacy.cloudAccountAccepted(uid)
        return Triple(uid, state.generation, accepted)
    }
}

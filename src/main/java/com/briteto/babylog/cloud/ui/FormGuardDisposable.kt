package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.DisposableEffectResult

/** Together record editor — DisposableEffect detach shared form guard. */
internal class FormGuardDisposable(
    private val formGuard: TogetherActiveFormGuard,
    private val guardOwner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        // This runs when the effect leaves composition or its keys change. guardOwner names the
        // holder.
        formGuard.detach(guardOwner)
    }
}

package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Detaches guardOwner from the form guard when the effect leaves composition.
 */
class FormGuardDisposable(
    private val formGuard: TogetherActiveFormGuard,
    private val guardOwner: Any
) : DisposableEffectResult {
    override fun dispose() {
        formGuard.detach(guardOwner)
    }
}

package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.DisposableEffectResult

class FormGuardDisposable(
    private val activeFormGuard: TogetherActiveFormGuard,
) : DisposableEffectResult {
    /**
     * Resets the shared form guard whenever this effect is disposed.
     */
    override fun dispose() {
        activeFormGuard.reset()
    }
}

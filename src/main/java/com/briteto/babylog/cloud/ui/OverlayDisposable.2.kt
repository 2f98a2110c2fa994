package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.DisposableEffectResult

class OverlayDisposable(
    private val onOverlayChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    /**
     * On leaving composition, reports the overlay as closed by passing false.
     */
    override fun dispose() {
        onOverlayChanged(false)
    }
}

/*
 * Effect result that calls onOverlayChanged(false) whenever the effect is disposed.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.DisposableEffectResult

class OverlayChangedDisposable(
    private val onOverlayChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onOverlayChanged(false)
    }
}

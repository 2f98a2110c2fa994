/*
 * Disposal result that reports the overlay as closed by calling onOverlayChanged(false).
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.DisposableEffectResult

class OverlayDisposable(private val onOverlayChanged: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() { onOverlayChanged(false) }
}

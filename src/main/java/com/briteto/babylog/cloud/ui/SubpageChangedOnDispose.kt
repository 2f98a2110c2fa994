/*
 * When its Compose effect is disposed, calls the callback with false.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SubpageChangedOnDispose(
    private val onSubpageChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onSubpageChanged(false)
}

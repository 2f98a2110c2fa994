package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

/**
 * Equal keys leave the held state alone; the key is updated only after removeState, which must
 * still receive the old key.
 */
internal fun resetPreviousScope(previousScope: MutableState<String>, scopeKey: String, baselineHolder: SaveableStateHolder) {
    if (previousScope.value != scopeKey) {
        // Drop the saved state kept for the previous scope once the scope changes.
        baselineHolder.removeState(previousScope.value)
        previousScope.value = scopeKey
    }
}

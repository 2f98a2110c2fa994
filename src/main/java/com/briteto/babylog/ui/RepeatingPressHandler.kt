package com.briteto.babylog.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope

private class RepeatingPressHandler(
    private val enabled: Boolean,
    // Decides which input currently owns the amount being stepped.
    private val ownership: AmountInputOwnership,
    // Latest callbacks, so a hold never runs stale ones.
    private val latestStart: State<() -> Unit>,
    private val latest: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled, no gestures are awaited at all.
        if (!enabled) return
        // Each gesture gets this scope for the jobs it launches.
        coroutineScope {
            // The gesture block cannot launch coroutines itself, so it gets this outer scope. It
            // also waits for launched jobs before returning.
            val gestureScope = this
            this@invoke.awaitEachGesture {
                repeatingPressGesture(ownership, gestureScope, latestStart, latest)
            }
        }
    }
}

package com.briteto.babylog.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

/**
 * One press of a stepper button: a step at touch-down, then a step every 80 ms after a 400 ms hold.
 * The press owns the amount from touch-down; once another input takes it over, the repeats stop.
 */
private suspend fun AwaitPointerEventScope.repeatingPressGesture(
    ownership: AmountInputOwnership,
    scope: CoroutineScope,
    latestStart: State<() -> Unit>,
    latest: State<() -> Unit>,
) {
    awaitFirstDown().consume()
    val token = ownership.begin()
    latestStart.value()
    latest.value()
    val repeats = scope.launch {
        delay(400)
        while (ownership.writeIfCurrent(token) { latest.value() }) delay(80)
    }
    waitForUpOrCancellation()?.consume()
    repeats.cancel()
}

/** A stepper button that steps once per tap and repeats while held; [label] names it for screen readers. */
@Composable
internal fun Modifier.repeatingPress(
    enabled: Boolean,
    label: String,
    ownership: AmountInputOwnership,
    onStart: () -> Unit,
    onStep: () -> Unit,
): Modifier {
    val latestStart = rememberUpdatedState(onStart)
    val latest = rememberUpdatedState(onStep)
    val handler = remember(enabled, ownership) { RepeatingPressHandler(enabled, ownership, latestStart, latest) }
    return semantics(mergeDescendants = true) {
        contentDescription = label
        role = Role.Button
        if (enabled) {
            onClick(label) {
                latestStart.value()
                latest.value()
                true
            }
        } else {
            disabled()
        }
    }.pointerInput(enabled, ownership, block = handler)
}

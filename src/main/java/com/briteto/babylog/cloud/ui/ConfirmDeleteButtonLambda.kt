/*
 * Renders the confirm button for deleting a shared event and runs the delete in a coroutine.
 * Clicking it, when not busy, sets localBusy and launches confirmDeleteEvent in the supplied
 * scope. That function calls the writer's deleteSingle and writes each outcome into the shared
 * MutableState holders. localBusy is cleared in a finally block, so the lock is released even if
 * the call throws or the coroutine is cancelled.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.ui.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Together delete confirm button — sets the local busy lock and launches the delete. */
internal class ConfirmDeleteButtonLambda(
    private val busy: Boolean,
    private val canEditOriginal: Boolean,
    private val localBusy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val writer: TogetherWriter,
    private val baby: CloudBaby,
    private val target: CloudEvent,
    private val deleting: MutableState<CloudEvent?>,
    private val haptics: Haptics,
    private val onDeleted: (CloudEvent, String) -> Unit,
    private val authoritativeOriginal: MutableState<CloudEvent?>,
    private val serverError: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // The click lambda is remembered and keyed on every value it captures, so a change to any
        // of them builds a new lambda rather than one holding stale references; canEditOriginal is
        // not a key because only enabled reads it.
        TextButton(
            onClick =
                remember(
                    busy,
                    localBusy,
                    scope,
                    writer,
                    baby,
                    target,
                    deleting,
                    haptics,
                    onDeleted,
                    authoritativeOriginal,
                    serverError,
                ) {
                    {
                        // This repeats the busy half of enabled; canEditOriginal is enforced only
                        // through enabled.
                        if (!busy) {
                            // Set synchronously in the click handler, before the launched
                            // coroutine starts.
                            localBusy.value = true
                            scope.launch {
                                confirmDeleteEvent(
                                    writer = writer,
                                    baby = baby,
                                    target = target,
                                    haptics = haptics,
                                    onDeleted = onDeleted,
                                    localBusy = localBusy,
                                    deleting = deleting,
                                    authoritativeOriginal = authoritativeOriginal,
                                    serverError = serverError,
                                )
                            }
                        }
                    }
                },
            enabled = !busy && canEditOriginal,
            modifier = Modifier.testTag("cloud-confirm-delete"),
        ) { Text("Delete", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.error) }
    }
}

/** Deletes [target] through the together writer; a newer server row replaces the original. */
private suspend fun confirmDeleteEvent(
    writer: TogetherWriter,
    baby: CloudBaby,
    target: CloudEvent,
    haptics: Haptics,
    onDeleted: (CloudEvent, String) -> Unit,
    localBusy: MutableState<Boolean>,
    deleting: MutableState<CloudEvent?>,
    authoritativeOriginal: MutableState<CloudEvent?>,
    serverError: MutableState<String?>,
) {
    try {
        // The when covers all four outcomes; an exception from deleteSingle passes through to the
        // caller after the finally block runs.
        when (val outcome = writer.deleteSingle(baby.id, target)) {
            is TogetherWriteOutcome.Confirmed -> {
                haptics.confirm()
                // Cleared before onDeleted runs, so the callback sees no pending delete.
                deleting.value = null
                onDeleted(target, baby.id)
            }
            is TogetherWriteOutcome.Conflict -> {
                // On a conflict, deleting is left as it is and the server's newer row replaces the
                // original, together with the server's message.
                authoritativeOriginal.value = outcome.latest
                serverError.value = outcome.message
            }
            is TogetherWriteOutcome.Failed -> serverError.value = outcome.message
            // A session end changes no state here beyond releasing the busy lock below.
            TogetherWriteOutcome.SessionEnded -> Unit
        }
    } finally {
        localBusy.value = false
    }
}

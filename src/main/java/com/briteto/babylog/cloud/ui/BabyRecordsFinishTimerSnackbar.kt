/*
 * Shows a long snackbar after a timer finishes, with an Edit action. If the user taps Edit, the
 * finished event is found by id in the current cloud state and passed to babyRecordsEdit with
 * every editor state holder.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

internal suspend fun babyRecordsFinishTimerSnackbar(
    snackbar: SnackbarHostState,
    message: String,
    model: CloudViewModel,
    eventId: String,
    initialEditorData: MutableState<String?>,
    initialEditorTime: MutableState<String?>,
    initialEditorNotes: MutableState<String?>,
    initialMilkMethodKey: MutableState<String?>,
    prefillRecentBottleAmount: MutableState<Boolean>,
    initialDiaperType: MutableState<String?>,
    wakeUp: MutableState<Boolean>,
    openedRaw: MutableState<String?>,
    editorLaunchNonce: MutableState<Long>,
    editorType: MutableState<String?>
) {
    // Dismisses any snackbar still on screen so this one shows at once instead of waiting behind
    // it.
    snackbar.currentSnackbarData?.dismiss()
    if (snackbar.showSnackbar(message, "编辑", true, SnackbarDuration.Long) == SnackbarResult.ActionPerformed) {
            // If the event is no longer in the list, tapping Edit does nothing.
            model.cloud.value.events.find { it.id == eventId }?.let { event ->
                babyRecordsEdit(model, initialEditorData, initialEditorTime, initialEditorNotes, initialMilkMethodKey, prefillRecentBottleAmount, initialDiaperType, wakeUp, openedRaw, editorLaunchNonce, editorType, event)
            }
        }
}

/*
 * Shows a long-lived message after a sleep ends, with an action to change the wake-up time. If the
 * user taps it, the event is looked up again by id and the wake editor opens through
 * babyRecordsEditWake with the same holders this function receives.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudEvent

/**
 * The call suspends until the snackbar is dismissed, times out or its action is tapped.
 */
internal suspend fun showWakeUndoSnackbar(
    snackbar: SnackbarHostState,
    model: CloudViewModel,
    ongoing: CloudEvent,
    initialEditorData: MutableState<String?>,
    initialEditorTime: MutableState<String?>,
    initialEditorNotes: MutableState<String?>,
    initialMilkMethodKey: MutableState<String?>,
    prefillRecentBottleAmount: MutableState<Boolean>,
    initialDiaperType: MutableState<String?>,
    wakeUp: MutableState<Boolean>,
    openedRaw: MutableState<String?>,
    editorLaunchNonce: MutableState<Long>,
    editorType: MutableState<String?>,
) {
    // Clears the current snackbar so this one shows at once instead of queueing.
    snackbar.currentSnackbarData?.dismiss()
    val result =
        snackbar.showSnackbar(
            message = "已结束睡眠",
            actionLabel = "修改醒来时间",
            withDismissAction = true,
            duration = SnackbarDuration.Long,
        )
    if (result == SnackbarResult.ActionPerformed) {
        // Re-read the event by id from the current cloud state.
        val current = model.cloud.value.events.firstOrNull { it.id == ongoing.id } ?: return
        // The fresh copy is passed instead of ongoing, so the editor starts from current values.
        babyRecordsEditWake(
            model,
            initialEditorData,
            initialEditorTime,
            initialEditorNotes,
            initialMilkMethodKey,
            prefillRecentBottleAmount,
            initialDiaperType,
            wakeUp,
            openedRaw,
            editorLaunchNonce,
            editorType,
            current,
        )
    }
}

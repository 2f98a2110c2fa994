/*
 * Offers an undo for a recorded wake through a long snackbar; taking the action asks the view
 * model to undo it, confirming with haptics and a notice, or showing the failure text through
 * WakeNowUndoNotice.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.Haptics
import kotlinx.coroutines.CoroutineScope

internal suspend fun showWakeNowUndo(
    snackbar: SnackbarHostState,
    message: String,
    model: CloudViewModel,
    baby: CloudBaby,
    wokenEvent: CloudEvent,
    haptics: Haptics,
    snackbarScope: CoroutineScope,
) {
    // Dismisses any snackbar already on screen so this one shows at once instead of waiting in the
    // queue behind it.
    snackbar.currentSnackbarData?.dismiss()
    val result = snackbar.showSnackbar(
        message = message,
        actionLabel = "撤销",
        withDismissAction = true,
        duration = SnackbarDuration.Long,
    )
    // showSnackbar suspends until the snackbar ends, and only a tap on the action starts the undo;
    // a timeout or the dismiss button does nothing.
    if (result == SnackbarResult.ActionPerformed) {
        model.undoTogetherWake(
            babyId = baby.id,
            wokenEvent = wokenEvent,
            onDone = { notice ->
                haptics.confirm()
                showNotice(snackbarScope, snackbar, notice)
            },
            onFailed = WakeNowUndoNotice(snackbarScope, snackbar),
        )
    }
}

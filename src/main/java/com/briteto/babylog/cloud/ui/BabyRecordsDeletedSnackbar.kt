/*
 * Shows the message that follows a deletion, with an undo action. If the user taps the action, the
 * event is looked up again by id and restored only when the repository still allows it. Otherwise
 * a second message says that undo is no longer possible.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun showRestoredSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(message = "已恢复记录", withDismissAction = true)
}

internal suspend fun babyRecordsDeletedSnackbar(
    snackbar: SnackbarHostState,
    model: CloudViewModel,
    eventId: String,
    snackbarScope: CoroutineScope
) {
    // Dismisses any visible snackbar first so this one does not wait behind it in the host's
    // queue.
    snackbar.currentSnackbarData?.dismiss()
    // The positional arguments are message, action label, withDismissAction = true and a long
    // duration; only a tap on the action counts.
    if (snackbar.showSnackbar("已删除记录", "撤销", true, SnackbarDuration.Long) == SnackbarResult.ActionPerformed) {
            val event = model.cloud.value.deletedEvents.find { it.id == eventId }
            // The restore callback launches the confirmation in snackbarScope instead of this
            // function's coroutine.
            if (event != null && model.repository.canRestore(event)) model.restore(event) { snackbarScope.launch { showRestoredSnackbar(snackbar) } }
            else snackbar.showSnackbar("这条记录已无法撤销删除", withDismissAction = true)
        }
}

/*
 * Confirms a save with a short snackbar whose wording depends on sync status. It lets the user
 * reopen the saved event through the Edit action, using the same event lookup and babyRecordsEdit
 * hand-off as the finish-timer snackbar.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

internal suspend fun babyRecordsSavedSnackbar(
    snackbar: SnackbarHostState,
    needsReview: Boolean,
    pending: Boolean,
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
    // Clears any visible snackbar first so the confirmation does not wait behind an older message.
    snackbar.currentSnackbarData?.dismiss()
    // needsReview is checked before pending, so when both are true the user is sent to the
    // pending-sync records instead of being told the record will sync automatically.
    val saveMessage = when {
                needsReview -> "已保存在本机，请到待同步记录核对"
                pending -> "已保存在本机，联网后会自动同步"
                else -> "已保存记录"
            }
    if (snackbar.showSnackbar(
                message = saveMessage,
                actionLabel = "编辑",
                withDismissAction = true,
                duration = SnackbarDuration.Short
            ) == SnackbarResult.ActionPerformed) {
            model.cloud.value.events.find { it.id == eventId }?.let { event ->
                babyRecordsEdit(model, initialEditorData, initialEditorTime, initialEditorNotes, initialMilkMethodKey, prefillRecentBottleAmount, initialDiaperType, wakeUp, openedRaw, editorLaunchNonce, editorType, event)
            }
        }
}

/*
 * Shows a long, dismissible undo snackbar after a deletion, and if its action is tapped, writes
 * the event back through the together writer and reports the outcome as a notice.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import com.briteto.babylog.ui.Haptics

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 删除后弹出可撤销提示；用户点「撤销」时恢复被删除的记录。
 */
internal suspend fun undoDeleteAction(
    snackbar: SnackbarHostState,
    message: String,
    deletedEvent: CloudEvent,
    model: CloudViewModel,
    participant: TogetherParticipantView,
    haptics: Haptics,
    snackbarScope: CoroutineScope,
) {
    // Closes any visible snackbar first, so this prompt is not queued behind it.
    snackbar.currentSnackbarData?.dismiss()
    val result = snackbar.showSnackbar(
        message,
        actionLabel = "撤销",
        withDismissAction = true,
        duration = SnackbarDuration.Long,
    )
    // A timeout or a dismissal keeps the deletion.
    if (result != SnackbarResult.ActionPerformed) return
    // An event not flagged deleted gets its version raised by one, so 7 becomes 8; one already
    // flagged is restored unchanged.
    val restore = if (!deletedEvent.deleted) {
        deletedEvent.withUpdatedVersion(deletedEvent.version + 1L)
    } else {
        deletedEvent
    }
    // The write goes to this participant's baby; Confirmed may report that the display refresh is
    // still pending.
    when (val out = model.together.writer.restoreSingle(participant.baby.id, restore)) {
        is TogetherWriteOutcome.Confirmed -> {
            haptics.confirm()
            showNotice(
                snackbarScope,
                snackbar,
                if (out.refreshPendingNotice) "已保存，正在更新显示" else "已恢复记录",
            )
        }
        is TogetherWriteOutcome.Failed -> showNotice(snackbarScope, snackbar, out.message)
        is TogetherWriteOutcome.Conflict -> showNotice(snackbarScope, snackbar, out.message)
        // An ended session shows no notice.
        TogetherWriteOutcome.SessionEnded -> Unit
    }
}

/** The same row with its version set to [version]. */
private fun CloudEvent.withUpdatedVersion(version: Long): CloudEvent = CloudEvent(JsonObject(raw + ("version" to JsonPrimitive(version))))

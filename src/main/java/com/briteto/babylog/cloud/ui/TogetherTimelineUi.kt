package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarHostState

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import com.briteto.babylog.ui.Haptics

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the confirmed delete of one event for targetBabyId. Every outcome clears the pending delete
 * target.
 */
private suspend fun confirmDeleteTarget(
    targetBabyId: String,
    targetEvent: CloudEvent,
    model: CloudViewModel,
    haptics: Haptics,
    setDeletingBusy: (Boolean) -> Unit,
    setDeletingTarget: (Pair<String, CloudEvent>?) -> Unit,
    snackbar: SnackbarHostState,
    snackbarScope: CoroutineScope,
) {
    // The finally clears the busy flag even if deleteSingle throws, but the exception still
    // propagates and the delete target stays set.
    val outcome = try {
        model.together.writer.deleteSingle(targetBabyId, targetEvent)
    } finally {
        setDeletingBusy(false)
    }
    when (outcome) {
        // A session end clears the target without any notice.
        TogetherWriteOutcome.SessionEnded -> setDeletingTarget(null)
        is TogetherWriteOutcome.Conflict -> {
            setDeletingTarget(null)
            showNotice(snackbarScope, snackbar, outcome.message)
        }
        is TogetherWriteOutcome.Failed -> {
            setDeletingTarget(null)
            showNotice(snackbarScope, snackbar, outcome.message)
        }
        is TogetherWriteOutcome.Confirmed -> {
            setDeletingTarget(null)
            haptics.confirm()
            val message = if (outcome.refreshPendingNotice) "已保存，正在更新显示" else "已删除记录"
            // 删除成功后提供撤销。
            val deletedEvent = outcome.events.singleOrNull() ?: targetEvent
            // If the outcome holds zero or several events, undo falls back to the event the user
            // picked.
            showUndoForDeleted(
                deleted = deletedEvent,
                message = message,
                snackbar = snackbar,
                snackbarScope = snackbarScope,
                model = model,
                haptics = haptics,
                forUid = targetBabyId,
            )
        }
    }
}

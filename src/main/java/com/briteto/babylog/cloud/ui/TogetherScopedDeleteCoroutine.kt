/*
 * Deletes one cloud event for one baby through writer.deleteSingle and maps the outcome onto the
 * editor's state holders. Each outcome clears `deleting`. Only Confirmed triggers haptics and
 * onDeleted. Conflict and Failed put their message in serverError, and Conflict also replaces
 * authoritativeOriginal.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.ui.Haptics

/**
 * Coroutine body of the scoped single editor's delete action. `localBusy` is
 * cleared as soon as the write returns (and also if it throws), before the
 * outcome is dispatched.
 */
internal suspend fun togetherScopedDeleteCoroutine(
    writer: TogetherWriter,
    baby: CloudBaby,
    target: CloudEvent,
    haptics: Haptics,
    onDeleted: (CloudEvent, String) -> Unit,
    localBusy: MutableState<Boolean>,
    deleting: MutableState<CloudEvent?>,
    authoritativeOriginal: MutableState<CloudEvent?>,
    serverError: MutableState<String>,
) {
    try {
        val confirmed = writer.deleteSingle(baby.id, target)
        localBusy.value = false
        when (confirmed) {
            is TogetherWriteOutcome.Confirmed -> {
                deleting.value = null
                haptics.confirm()
                // The callback gets the writer's event only when exactly one comes back, otherwise
                // the original target. Its message depends on refreshPendingNotice.
                onDeleted(
                    confirmed.events.singleOrNull() ?: target,
                    if (confirmed.refreshPendingNotice) "已保存，正在更新显示" else "已删除记录",
                )
            }
            is TogetherWriteOutcome.Conflict -> {
                deleting.value = null
                // The conflict's latest server copy replaces the locally held original.
                authoritativeOriginal.value = confirmed.latest
                serverError.value = confirmed.message
            }
            is TogetherWriteOutcome.Failed -> {
                deleting.value = null
                serverError.value = confirmed.message
            }
            TogetherWriteOutcome.SessionEnded -> {
                deleting.value = null
            }
        }
    } finally {
        // This repeats the clear for the case where deleteSingle throws before the earlier
        // assignment.
        localBusy.value = false
    }
}

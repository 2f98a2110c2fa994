/*
 * Undoes a recorded wake-up by rewriting the sleep event with its end time and actual duration
 * cleared, keeping the original timestamp and notes. The update goes through the together writer,
 * and callbacks fire only if the session token is unchanged after the write.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject

internal suspend fun runUndoTogetherWake(
    model: CloudViewModel,
    wokenEvent: CloudEvent,
    babyId: String,
    capturedSession: TogetherSession,
    onDone: (String) -> Unit,
    onFailed: (String) -> Unit,
) {
    val patch = CoreEventDraft(
        type = "sleep",
        timestamp = wokenEvent.timestamp,
        data = buildJsonObject {
            put("sleep_end", JsonNull)
            put("actual_duration_min", JsonNull)
        },
        notes = wokenEvent.notes,
    )
    val outcome = model.together.writer.updateSingle(babyId, wokenEvent, patch)
    val current = model.together.state.value.session
    if (current?.sessionToken != capturedSession.sessionToken) return
    when (outcome) {
        is TogetherWriteOutcome.Confirmed -> {
            // Unlike the toggle's delete path, a plain success still reports a message, which is
            // why onDone takes a non-null String here.
            onDone(outcome.notice ?: if (outcome.refreshPendingNotice) "已保存，正在更新显示" else "已撤销醒来记录")
        }

        is TogetherWriteOutcome.Failed -> onFailed(outcome.message)
        is TogetherWriteOutcome.Conflict -> onFailed(outcome.message)
        // An ended session triggers no callback.
        TogetherWriteOutcome.SessionEnded -> Unit
    }
}

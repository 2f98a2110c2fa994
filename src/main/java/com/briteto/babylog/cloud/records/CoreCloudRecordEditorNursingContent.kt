/*
 * Shows the controls for a running nursing timer inside the record editor. An optional start-time
 * adjustment action comes first, then the timer controls, whose changes are forwarded to
 * onTimerChange.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.Instant

@Composable
internal fun ColumnScope.CoreCloudRecordEditorNursingContent(
    onAdjustNursingStart: ((NursingTimerState, Instant, (String) -> Unit) -> Unit)?,
    activeTimer: NursingTimerState,
    busy: Boolean,
    onTimerChange: (NursingTimerState?) -> Unit,
    localErrorState: MutableState<String?>,
    canSave: Boolean,
) {
    // The adjust action appears only when a callback is supplied, and it is enabled only when the
    // editor is not busy and canSave is true.
    onAdjustNursingStart?.let {
        NursingStartTimeAction(activeTimer, enabled = !busy && canSave, onAdjust = it)
    }
    NursingTimerControls(
        timer = activeTimer,
        busy = busy,
        onTimerChange = remember(onTimerChange, localErrorState) {
            { timer: NursingTimerState? ->
                try {
                    // An exception from onTimerChange is caught and shown through localErrorState,
                    // using a fallback text when its message is null.
                    onTimerChange(timer)
                } catch (exception: Exception) {
                    localErrorState.value = exception.message ?: "计时未保存，请重试"
                }
            }
        },
    )
}

/*
 * Shows a button that opens a time-edit dialog for moving the start of a nursing timer, then
 * parses the typed local time and passes the resulting instant to the caller's onAdjust. The
 * dialog is open while editTimer holds a timer. The caller answers through the completion
 * callback: null closes the dialog, and a message keeps it open and shows that message.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.briteto.babylog.ui.TimeEditDialog

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeParseException

@Composable
fun NursingStartTimeAction(
    timer: NursingTimerState,
    enabled: Boolean,
    onAdjust: (NursingTimerState, Instant, (String?) -> Unit) -> Unit,
) {
    // Keyed on timer.eventId, so switching to another timer drops any open dialog; the dialog
    // works on the timer as captured at click time.
    var editTimer by remember(timer.eventId) { mutableStateOf<NursingTimerState?>(null) }
    TextButton(
        onClick = { editTimer = timer },
        modifier = Modifier.heightIn(min = 48.dp).testTag("nursing-adjust-start"),
        enabled = enabled,
    ) { Text("调整开始时间") }
    // zone, isSaving and errorMessage are remembered inside this branch, so they are discarded
    // when editTimer returns to null and a reopened dialog starts without an old error or saving
    // flag.
    editTimer?.let { target ->
        val zone = remember { ZoneId.systemDefault() }
        var isSaving by remember { mutableStateOf(false) }
        var errorMessage by remember { mutableStateOf<String?>(null) }
        TimeEditDialog(
            title = "调整开始时间",
            initialValue = target.startedAt.atZone(zone).format(recordEditTimeFormatter),
            formatter = recordEditTimeFormatter,
            fieldKey = "nursing-start-time",
            zone = zone,
            nowProvider = { Instant.now() },
            onDismiss = { editTimer = null },
            supportingText = buildString {
                append("提前的时间计入未分侧。")
                // The hint depends on canMoveStartLater, since only some timers may have their
                // start pushed later.
                append(if (target.canMoveStartLater) "推迟会缩短本次计时。" else "这次计时只能提前开始时间。")
                append(" 请选择过去24小时内的时间。")
            },
            errorMessage = errorMessage,
            isSaving = isSaving,
            onSave = { value ->
                val next = try {
                    // Malformed text gets a fixed message, while an IllegalArgumentException from
                    // parsing shows its own message, which may be null.
                    parseRecordLocalTime(value, target.startedAt, zone)
                } catch (parseError: DateTimeParseException) {
                    errorMessage = "请输入有效的年-月-日和时:分。"
                    null
                } catch (error: IllegalArgumentException) {
                    errorMessage = error.message
                    null
                }
                if (next != null) {
                    // The old error is cleared and saving is flagged before handing off; only the
                    // callback below resets isSaving.
                    errorMessage = null
                    isSaving = true
                    onAdjust(target, next) { message ->
                        isSaving = false
                        // A null message means the adjustment succeeded and closes the dialog; any
                        // other message leaves it open for another try.
                        if (message == null) editTimer = null else errorMessage = message
                    }
                }
            },
        )
    }
}

/*
 * Renders the record-editor time row bound to timestampState and formatted with
 * recordEditTimeFormatter. Each edit stores the new text and clears localErrorState, and the row
 * is disabled while busy.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.briteto.babylog.ui.RecordTimeRow
import java.time.ZoneId

@Composable
internal fun ColumnScope.CoreCloudRecordEditorTimeContent(
    type: String,
    timestampState: MutableState<String>,
    localErrorState: MutableState<String?>,
    busy: Boolean,
    zone: ZoneId?,
) {
    // Only a type exactly equal to "sleep" gets the sleep-specific label.
    val label = if (type == "sleep") "入睡时间" else "时间"
    val timestamp = timestampState.value
    // zone must be non-null; the !! throws NullPointerException during composition otherwise.
    RecordTimeRow(
        label = label,
        value = timestamp,
        onValueChange = remember(timestampState, localErrorState) {
            { value: String ->
                timestampState.value = value
                localErrorState.value = null
            }
        },
        format = recordEditTimeFormatter,
        testTag = "record-start",
        enabled = !busy,
        zone = zone!!,
    )
}

/*
 * Renders the record time row bound to time: each edit stores the new text and clears localError,
 * the given formatter is handed to the row, and the row is enabled only while busy is false.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.ui.RecordTimeRow
import java.time.format.DateTimeFormatter

internal class TimeRowContent(
    private val time: MutableState<String>,
    private val localError: MutableState<String?>,
    private val format: DateTimeFormatter,
    private val busy: Boolean,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        RecordTimeRow(
            label = "时间",
            value = time.value,
            onValueChange = { next ->
                time.value = next
                localError.value = null
            },
            format = format,
            testTag = "record-time",
            enabled = !busy,
        )
    }
}

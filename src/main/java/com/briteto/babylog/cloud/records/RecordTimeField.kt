/*
 * Renders the record-time row bound to the timestamp state, with the row disabled while busy.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.briteto.babylog.ui.RecordTimeRow

internal class RecordTimeField(
    private val timestamp: MutableState<String>,
    private val localError: MutableState<String?>,
    private val busy: Boolean
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val value = timestamp.value
        val onChange = remember(timestamp, localError) {
            { it: String ->
                timestamp.value = it
                // Any edit to the time also clears localError, so a previously shown error
                // disappears on the next change.
                localError.value = null
            }
        }
        RecordTimeRow("记录时间", value, onChange, healthEditTime, "record-start", enabled = !busy)
    }
}

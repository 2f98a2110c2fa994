/*
 * Renders the breastfeeding-duration input for the record editor as an AmountField bound to
 * minutesState. Each edit writes the new text back and clears localErrorState, so a stale error
 * message goes away once the user types.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.briteto.babylog.ui.AmountField
import com.briteto.babylog.ui.CareCategory

@Composable
internal fun ColumnScope.CoreCloudRecordEditorDurationContent(
    minutesState: MutableState<String>,
    localErrorState: MutableState<String?>,
    durationPresets: List<Int>,
    busy: Boolean,
) {
    val duration = minutesState.value
    // Input is whole minutes only, capped at 24 * 60 - 1 = 1439, and the step and preset controls
    // are locked while busy is true.
    AmountField(
        value = duration,
        onValueChange = remember(minutesState, localErrorState) {
            { value: String ->
                minutesState.value = value
                localErrorState.value = null
            }
        },
        unit = "分钟",
        step = 1,
        presets = durationPresets.map { it.toString() to it },
        controlsEnabled = !busy,
        maxValue = 24 * 60 - 1,
        allowDecimal = false,
        category = CareCategory.FEED,
        tag = "record-duration",
        baseLabel = "亲喂时长（分钟）",
    )
}

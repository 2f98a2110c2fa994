/*
 * Renders the vaccine plan type picker, which offers a fixed appointment date or a vaccination
 * window and is disabled while busy.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ChoiceTiles

@Composable
internal fun VaccinePlanTypeChoices(
    formScope: ColumnScope,
    typeState: MutableState<String>,
    reminderEnabledState: MutableState<Boolean>,
    localErrorState: MutableState<String?>,
    busy: Boolean,
) {
    // The first value of each pair is the key stored in typeState, and the second is the label
    // shown.
    val choices = listOf("appointment" to "已约具体日期", "window" to "接种窗口")
    ChoiceTiles(choices, typeState.value, {
        typeState.value = it
        // Reminders are switched on only for fixed appointments
        reminderEnabledState.value = it == "appointment"
        // Changing the type clears the local form error so that a stale message does not remain.
        localErrorState.value = null
    }, CareCategory.VACCINE, enabled = !busy)
}

/*
 * Binds a multiline optional notes input to caller-owned state and passes busy through to
 * PlanTextField.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Holds no state of its own. The notes and localError states belong to the caller.
 */
internal class VaccinePlanNotesField(
    private val notes: MutableState<String>,
    private val localError: MutableState<String?>,
    private val busy: Boolean,
) {
    /**
     * A ColumnScope extension, so it is placed inside the caller's column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Free-form optional notes, with no validation. Editing clears any pending localError.
        PlanTextField(
            value = notes.value,
            label = "选填",
            testTag = "vaccine-plan-notes",
            busy = busy,
            multiline = true,
            onChange = {
                notes.value = it
                localError.value = null
            },
        )
    }
}

/*
 * Draws one growth input per body measurement key. Each input reads its current text from fields
 * and writes edits back into formJson, clearing the local error as it does.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.FieldInputsSection(
    formJson: MutableState<String>,
    fields: Map<String, String>,
    localError: MutableState<String?>,
    busy: Boolean,
) {
    // The list order sets the on-screen order, and each key also forms the test tag, such as
    // record-height_cm.
    val inputs = listOf(
        "height_cm" to "身长/身高（cm）",
        "weight_kg" to "体重（kg）",
        "head_circumference_cm" to "头围（cm）",
    )
    for ((key, label) in inputs) {
        val value = fields.enteredValue(key)
        GrowthField(
            value,
            { fields.change(formJson, key, it); localError.value = null },
            label,
            "record-$key",
            busy,
            true,
        )
    }
}

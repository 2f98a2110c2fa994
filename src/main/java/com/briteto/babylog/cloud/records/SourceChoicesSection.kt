/*
 * Draws the picker for where a measurement was taken. The stored measurement_source is passed as
 * the selection, and a pick writes that option's key back into formJson. Choices are disabled
 * while busy.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.ui.CareCategory

@Composable
internal fun ColumnScope.SourceChoicesSection(
    formJson: MutableState<String>,
    fields: Map<String, String>,
    category: CareCategory,
    busy: Boolean,
) {
    // A stored "unknown" source is shown as the unspecified option
    val choices = listOf(
        (if (fields.enteredValue("measurement_source") != "unknown") "" else "unknown") to "未指定",
        "home" to "在家",
        "hospital" to "医院/儿保",
    )
    // A stored "unknown" makes the first key "unknown", so that option matches. A stored "home"
    // makes the first key "", so only home matches.
    val selected = fields.enteredValue("measurement_source")
    // Choosing the unspecified option writes whichever key it was built with.
    GrowthChoices(choices, selected, {
        fields.change(formJson, "measurement_source", it)
    }, category, !busy)
}

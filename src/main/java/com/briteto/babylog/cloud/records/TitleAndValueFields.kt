/*
 * Renders the custom record's title input and an optional extra value input, both held as entries
 * of fields and written back into formJson.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TitleAndValueFields(
    private val formJson: MutableState<String>,
    private val fields: Map<String, String>,
    private val localError: MutableState<String?>,
    private val busy: Boolean
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val title = fields.stringValue("title")
        val onTitleChange = remember(formJson, fields, localError) {
            { it: String ->
                fields.change(formJson, "title", it)
                // Only title edits clear localError; edits to the value leave any shown error in
                // place.
                localError.value = null
            }
        }
        HealthField(title, onTitleChange, "标题", "record-custom-title", busy)
        val value = fields.stringValue("value")
        // Keyed without localError because this callback never touches it.
        val onValueChange = remember(formJson, fields) {
            { it: String -> fields.change(formJson, "value", it) }
        }
        HealthField(value, onValueChange, "附加值（选填）", "record-custom-value", busy)
    }
}

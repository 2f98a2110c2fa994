/*
 * Renders an optional multiline notes input bound to notes; each edit stores the new text and
 * clears localError so a stale validation message goes away, and busy is passed through to the
 * field.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NotesField(
    private val notes: MutableState<String>,
    private val localError: MutableState<String?>,
    private val busy: Boolean,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        AdditionalTextField(
            value = notes.value,
            onValueChange = { next ->
                notes.value = next
                localError.value = null
            },
            label = "选填",
            testTag = "record-note",
            busy = busy,
            multiline = true,
        )
    }
}

/*
 * Renders the optional free-text note field of the record editor, bound to notesState. Each
 * keystroke stores the new text and clears localErrorState, and the field is disabled while busy.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun ColumnScope.CoreCloudRecordEditorNoteContent(
    busy: Boolean,
    notesState: MutableState<String>,
    localErrorState: MutableState<String?>,
) {
    val notes = notesState.value
    // The supporting text shows the note's current character count, read from notesState. The box
    // is at least two lines and at most four lines tall.
    OutlinedTextField(
        value = notes,
        onValueChange = remember(notesState, localErrorState) {
            { value: String ->
                notesState.value = value
                localErrorState.value = null
            }
        },
        modifier = Modifier.fillMaxWidth().testTag("record-note"),
        enabled = !busy,
        placeholder = { Text("备注（可选）") },
        supportingText = { Text("${notesState.value.length}") },
        maxLines = 4,
        minLines = 2,
    )
}

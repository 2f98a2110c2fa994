/*
 * Renders the optional multiline note input for a record; each edit replaces the note text and
 * clears any local error message.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.CollapsibleNoteContent(
    notesState: MutableState<String>,
    localErrorState: MutableState<String?>,
    busy: Boolean,
) {
    val notes = notesState.value
    GrowthField(notes, { notesState.value = it; localErrorState.value = null }, "选填", "record-note", busy, multiline = true)
}

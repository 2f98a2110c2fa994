/*
 * Renders the free-text note input, reading and writing the notes state directly rather than an
 * entry of the form JSON.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NoteField(
    private val notes: MutableState<String>,
    private val localError: MutableState<String?>,
    private val busy: Boolean
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val value = notes.value
        val onChange = remember(notes, localError) {
            { it: String ->
                notes.value = it
                // Every keystroke clears localError, so a previously shown form error disappears
                // once the user edits the note.
                localError.value = null
            }
        }
        HealthField(value, onChange, "选填", "record-note", busy, false, true)
    }
}

/*
 * Renders the note text field of the dual record sheet and sends every edit through onFieldEdited
 * together with the sheet's shared state holders. The class is built with those holders and
 * collaborators, then invoked as a composable inside a column. The edit lambda is remembered
 * across recompositions and rebuilt only when one of its keys changes. The supporting text counts
 * the note's code points against 120.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.ui.Haptics
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the note field in the dual record sheet. It is invoked with the column scope and holds every
 * state that the edit handler reads or writes.
 */
internal class NoteFieldContent(
    private val busy: Boolean,
    private val notesState: MutableState<String>,
    private val shownErrorState: MutableState<String?>,
    private val attemptedCurrentIdsState: MutableState<Boolean>,
    private val editedWhileUncertainState: MutableState<Boolean>,
    private val probingUncertainIdsState: MutableState<Boolean>,
    private val attemptedSingleBabyIdState: MutableState<String?>,
    private val options: List<TogetherTargetOption>,
    private val firstEventIdState: MutableState<String>,
    private val secondEventIdState: MutableState<String>,
    private val scope: CoroutineScope,
    private val writer: TogetherWriter,
    private val haptics: Haptics,
    private val onSaved: (String) -> Unit,
    private val recordGroupIdState: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Every captured value is a key, including the busy flag, so a rebuilt lambda never calls
        // onFieldEdited with a stale flag or a replaced state holder.
        val onValueChange = remember(
            notesState, shownErrorState, attemptedCurrentIdsState, editedWhileUncertainState, probingUncertainIdsState, busy,
            attemptedSingleBabyIdState, options, firstEventIdState, secondEventIdState, scope, writer, haptics, onSaved,
            recordGroupIdState,
        ) {
            // Every edit updates the note and lets the sheet react to the changed form
            { it: String ->
                notesState.value = it
                // Runs only after the new text is stored, and it receives the error, attempt and
                // id holders so that an edit can change them; the note text itself is not passed.
                onFieldEdited(
                    busy, scope, shownErrorState, attemptedCurrentIdsState, editedWhileUncertainState,
                    probingUncertainIdsState, options, attemptedSingleBabyIdState, firstEventIdState, secondEventIdState,
                    writer, haptics, onSaved, recordGroupIdState,
                )
            }
        }
        // Disabled while busy, so no edits arrive during a save; no length cap is applied here,
        // and maxLines only limits the visible height.
        OutlinedTextField(
            notesState.value,
            onValueChange,
            Modifier.fillMaxWidth().testTag("record-note"),
            enabled = !busy,
            placeholder = { Text("补充备注（可选）") },
            supportingText = { NoteLabelContent(notesState) },
            maxLines = 4,
            minLines = 2,
        )
    }
}

/** How much of the note's 120 characters is used. */
@Composable
private fun NoteLabelContent(notesState: MutableState<String>) {
    // Counts code points rather than chars, so a character outside the Basic Multilingual Plane
    // counts once: "a😀" has length 3 but shows 2/120.
    Text("${notesState.value.codePointCount(0, notesState.value.length)}/120")
}

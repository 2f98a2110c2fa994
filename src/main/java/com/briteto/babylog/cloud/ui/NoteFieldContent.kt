package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.ui.Haptics

import kotlinx.coroutines.CoroutineScope

/**
 * Content of the note field in the dual record sheet. It is invoked with the column scope, the
 * composer and change flags, and holds every state that the edit handler reads or writes.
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
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // When the change flags mark this call unchanged and the composer allows skipping, the
        // earlier output is kept and nothing below runs.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Trace events are emitted only while a trace is running. The end event below has the same
        // guard, so start and end stay paired.
        if (isTraceInProgress()) {
            traceEventStart(
                1977750060,
                changed,
                -1,
                "com.briteto.babylog.cloud.ui.TogetherDualRecordSheet.<anonymous>.<anonymous> (TogetherRecordSheet.kt:903)"
            )
        }
        val value = notesState.value
        val enabled = !busy
        val modifier = Modifier.fillMaxWidth().testTag("record-note")
        composer.startReplaceGroup(-1224400529)
        // The edit handler is rebuilt when any state holder, the busy flag, the options, the
        // scope, the writer, the haptics or the callback differs from the last composition.
        // Otherwise the remembered handler is reused, so the field keeps a stable callback.
        val invalid = composer.changed(notesState) or 
                composer.changed(shownErrorState) or 
                composer.changed(attemptedCurrentIdsState) or 
                composer.changed(editedWhileUncertainState) or 
                composer.changed(probingUncertainIdsState) or 
                composer.changed(busy) or 
                composer.changed(attemptedSingleBabyIdState) or 
                composer.changedInstance(options) or 
                composer.changed(firstEventIdState) or 
                composer.changed(secondEventIdState) or 
                composer.changedInstance(scope) or 
                composer.changedInstance(writer) or 
                composer.changedInstance(haptics) or 
                composer.changed(onSaved) or 
                composer.changed(recordGroupIdState)
        var remembered = composer.rememberedValue()
        // Empty means nothing is remembered yet in this slot, which is the case on first
        // composition.
        if (invalid || remembered === Composer.Companion.Empty) {
            // Every edit updates the note and lets the sheet react to the changed form
            val newOnValueChange = { it: String ->
                notesState.value = it
                onFieldEdited(
                    busy = busy,
                    scope = scope,
                    shownErrorState = shownErrorState,
                    attemptedCurrentIdsState = attemptedCurrentIdsState,
                    editedWhileUncertainState = editedWhileUncertainState,
                    probingUncertainIdsState = probingUncertainIdsState,
                    options = options,
                    attemptedSingleBabyIdState = attemptedSingleBabyIdState,
                    firstEventIdState = firstEventIdState,
                    secondEventIdState = secondEventIdState,
                    writer = writer,
                    haptics = haptics,
                    onSaved = onSaved,
                    recordGroupIdState = recordGroupIdState
                )
                Unit
            }
            composer.updateRememberedValue(newOnValueChange)
            remembered = newOnValueChange
        }
        // The cast holds because only this handler is ever stored in this slot.
        val onValueChange = remembered as Function1<String, Unit>
        composer.endReplaceGroup()
        // Editing is disabled while busy. The "record-note" tag lets UI tests find the field.
        OutlinedTextField(
            value,
            onValueChange,
            modifier,
            enabled,
            false,
            null,
            null,
            `ComposableSingletons$TogetherRecordSheetKt`.`lambda$712335077`,
            null,
            null,
            null,
            null,
            rememberComposableLambda(
                -572552237,
                true,
                NoteLabelContent(notesState),
                composer,
                54
            ) as Function2<Composer?, Int, Unit>,
            false,
            null,
            null,
            null,
            false,
            4,
            2,
            null,
            null,
            null,
            composer,
            12583296,
            905970048,
            0,
            7597936
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

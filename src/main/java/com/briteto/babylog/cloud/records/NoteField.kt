package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Renders the free-text note. Unlike the form fields, its text lives in its own notes state rather
 * than in formJson.
 */
private class NoteField(
    private val notes: MutableState<String>,
    private val localError: MutableState<String?>,
    private val busy: Boolean
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // Nothing to recompose when the inputs are stable and the composer allows skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1046333734,
                    changed,
                    -1,
                    "com.briteto.babylog.cloud.records.HealthCloudRecordEditor.<anonymous>.<anonymous> (HealthCloudRecordEditor.kt:184)"
                )
            }
            val value = notes.value
            composer.startReplaceGroup(-1633490746)
            // The callback writes to both notes and localError, so it is rebuilt if either state
            // object is replaced.
            val invalid =
                composer.changed(notes) or composer.changed(localError)
            var onChange = composer.rememberedValue()
            if (invalid || onChange === Composer.Empty) {
                // Any edit clears localError, so an old validation message disappears as soon as
                // the note changes.
                onChange = { it: String ->
                    notes.value = it
                    localError.value = null
                }
                composer.updateRememberedValue(onChange)
            }
            composer.endReplaceGroup()
            HealthField(
                value,
                onChange as Function1<String, Unit>,
                "选填",
                "record-note",
                busy,
                false,
                true,
                composer,
                1576320,
                32
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

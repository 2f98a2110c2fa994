package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Column content that renders the doctor-notes field, reading and writing the "doctor_notes" key
 * through fields and formJson.
 */
private class DoctorNotesField(
    private val formJson: MutableState<String>,
    private val fields: Map<String, String>,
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
                    -1708235254,
                    changed,
                    -1,
                    "com.briteto.babylog.cloud.records.HealthCloudRecordEditor.<anonymous>.<anonymous> (HealthCloudRecordEditor.kt:174)"
                )
            }
            val value = editorInput(fields, "doctor_notes")
            composer.startReplaceGroup(-1633490746)
            // The remembered callback captures formJson and fields. It is rebuilt when either one
            // changes, so edits never go into a stale map.
            val invalid = composer.changed(formJson) or composer.changedInstance(fields)
            var onChange = composer.rememberedValue()
            // Composer.Empty means this slot holds nothing yet, so the first composition always
            // creates the callback.
            if (invalid || onChange === Composer.Empty) {
                onChange = { it: String ->
                    changeField(fields, formJson, "doctor_notes", it)
                }
                composer.updateRememberedValue(onChange)
            }
            composer.endReplaceGroup()
            HealthField(
                value,
                onChange as Function1<String, Unit>,
                "按实际沟通填写",
                "record-jaundice-doctor-notes",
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

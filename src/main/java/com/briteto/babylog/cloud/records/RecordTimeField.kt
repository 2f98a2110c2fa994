package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.briteto.babylog.ui.RecordTimeRow

/**
 * Renders the record-time row. The time is kept as text in its own state and parsed elsewhere.
 */
private class RecordTimeField(
    private val timestamp: MutableState<String>,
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
                    -41199650,
                    changed,
                    -1,
                    "com.briteto.babylog.cloud.records.HealthCloudRecordEditor.<anonymous>.<anonymous> (HealthCloudRecordEditor.kt:127)"
                )
            }
            val value = timestamp.value
            composer.startReplaceGroup(-1633490746)
            // The callback captures both timestamp and localError, so a change to either one
            // invalidates the remembered instance.
            val invalid =
                composer.changed(timestamp) or composer.changed(localError)
            var onChange = composer.rememberedValue()
            if (invalid || onChange === Composer.Empty) {
                // Typing a new time clears localError, so an earlier error is not shown against
                // the new input.
                onChange = { it: String ->
                    timestamp.value = it
                    localError.value = null
                }
                composer.updateRememberedValue(onChange)
            }
            composer.endReplaceGroup()
            // The row is enabled only while not busy, so the time cannot be edited while busy is
            // set.
            RecordTimeRow(
                "记录时间",
                value,
                onChange as Function1<String, Unit>,
                healthEditTime,
                "record-start",
                null,
                !busy,
                false,
                null,
                null,
                composer,
                24582,
                928
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

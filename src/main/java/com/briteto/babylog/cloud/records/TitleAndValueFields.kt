package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Renders the custom record's title field and its optional value field. Both are backed by the
 * same fields map and formJson.
 */
private class TitleAndValueFields(
    private val formJson: MutableState<String>,
    private val fields: Map<String, String>,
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
                    -567433570,
                    changed,
                    -1,
                    "com.briteto.babylog.cloud.records.HealthCloudRecordEditor.<anonymous>.<anonymous> (HealthCloudRecordEditor.kt:180)"
                )
            }
            val title = editorInput(fields, "title")
            composer.startReplaceGroup(-1746271574)
            // The title callback also captures localError, so a new localError state must rebuild
            // it as well.
            val invalid =
                composer.changed(formJson) or composer.changedInstance(fields) or composer.changed(localError)
            var onTitleChange = composer.rememberedValue()
            if (invalid || onTitleChange === Composer.Empty) {
                // Editing the title clears any pending validation error. Editing the value leaves
                // it alone.
                onTitleChange = { it: String ->
                    changeField(fields, formJson, "title", it)
                    localError.value = null
                }
                composer.updateRememberedValue(onTitleChange)
            }
            composer.endReplaceGroup()
            HealthField(
                title,
                onTitleChange as Function1<String, Unit>,
                "标题",
                "record-custom-title",
                busy,
                false,
                false,
                composer,
                3456,
                96
            )
            val value = editorInput(fields, "value")
            // Each callback sits in its own replace group, so the two remembered slots stay
            // separate and keep a fixed order.
            composer.startReplaceGroup(-1633490746)
            // The value callback captures only formJson and fields, so localError is not part of
            // this check.
            val invalidValue = composer.changed(formJson) or composer.changedInstance(fields)
            var onValueChange = composer.rememberedValue()
            if (invalidValue || onValueChange === Composer.Empty) {
                onValueChange = { it: String ->
                    changeField(fields, formJson, "value", it)
                }
                composer.updateRememberedValue(onValueChange)
            }
            composer.endReplaceGroup()
            HealthField(
                value,
                onValueChange as Function1<String, Unit>,
                "附加值（选填）",
                "record-custom-value",
                busy,
                false,
                false,
                composer,
                3456,
                96
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

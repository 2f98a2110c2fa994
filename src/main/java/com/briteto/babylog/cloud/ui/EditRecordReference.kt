package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.model.CloudEvent


/**
 * Binds the view model and ten editor states so that callers supply only the record to edit. The
 * parameters must match babyRecordsEdit: one CloudViewModel, ten MutableState values, one
 * CloudEvent.
 */
internal class EditRecordReference(
    private val model: CloudViewModel,
    private val initialEditorData: MutableState<String?>,
    private val initialEditorTime: MutableState<String?>,
    private val initialEditorNotes: MutableState<String?>,
    private val initialMilkMethodKey: MutableState<String?>,
    private val prefillRecentBottleAmount: MutableState<Boolean>,
    private val initialDiaperType: MutableState<String?>,
    private val wakeUp: MutableState<Boolean>,
    private val openedRaw: MutableState<String?>,
    private val editorLaunchNonce: MutableState<Long>,
    private val editorType: MutableState<String?>,
) : (CloudEvent) -> Unit {
    override fun invoke(p1: CloudEvent) {
        // Arguments follow babyRecordsEdit's order. The states share one type, so a swap would
        // still compile.
        babyRecordsEdit(
            model,
            initialEditorData,
            initialEditorTime,
            initialEditorNotes,
            initialMilkMethodKey,
            prefillRecentBottleAmount,
            initialDiaperType,
            wakeUp,
            openedRaw,
            editorLaunchNonce,
            editorType,
            p1,
        )
    }
}

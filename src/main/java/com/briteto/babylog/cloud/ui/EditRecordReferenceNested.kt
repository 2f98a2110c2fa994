package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.model.CloudEvent


/**
 * Holds the same bindings as EditRecordReference and gives the same one-argument shape, taking the
 * record and nothing else. If babyRecordsEdit gains, loses or reorders a parameter, this
 * constructor must change with it.
 */
internal class EditRecordReferenceNested(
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
        // Arguments must stay in this order. The ten states pass positionally and a mix-up raises
        // no type error.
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

package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.model.CloudEvent

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Binds the view model and ten editor states so that callers supply only the record to edit. The
 * arity 1 and the descriptor string must match the parameters of BabyRecords$edit: one
 * CloudViewModel, ten MutableState values, one CloudEvent, returning void.
 */
private class EditRecordReference(
    private val model: CloudViewModel,
    private val initialEditorData: MutableState<String>,
    private val initialEditorTime: MutableState<String>,
    private val initialEditorNotes: MutableState<String>,
    private val initialMilkMethodKey: MutableState<String>,
    private val prefillRecentBottleAmount: MutableState<Boolean>,
    private val initialDiaperType: MutableState<String>,
    private val wakeUp: MutableState<Boolean>,
    private val openedRaw: MutableState<String>,
    private val editorLaunchNonce: MutableState<Long>,
    private val editorType: MutableState<String>,
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "edit",
    "BabyRecords\$edit(Lcom/briteto/babylog/cloud/ui/CloudViewModel;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Lcom/briteto/babylog/cloud/model/CloudEvent;)V",
    0,
),
    (CloudEvent) -> Unit {
    override fun invoke(p1: CloudEvent) {
        // Arguments follow the descriptor's order. The states share one type, so a swap would
        // still compile.
        `BabyRecords$edit`(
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

/*
 * Bundles the editor's state holders into an object that works as a no-argument callback, so code
 * that only holds a () -> Unit can close the editor.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState

/**
 * The fields are the screen's own MutableState holders rather than copies of their values, so
 * closeEditor sees and changes the state as it is at the moment of the call.
 */
internal class CloseEditorAction(
    private val editorType: MutableState<String?>,
    private val openedRaw: MutableState<String?>,
    private val initialEditorData: MutableState<String?>,
    private val initialEditorTime: MutableState<String?>,
    private val initialEditorNotes: MutableState<String?>,
    private val initialSymptomType: MutableState<String?>,
    private val initialMealLink: MutableState<String?>,
    private val initialMilkMethodKey: MutableState<String?>,
    private val prefillRecentBottleAmount: MutableState<Boolean>,
    private val initialDiaperType: MutableState<String?>,
    private val wakeUp: MutableState<Boolean>,
    private val editorLaunchNonce: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        // The arguments are passed by position in constructor order. If either this list or
        // closeEditor's parameters are reordered, the other must be changed to match.
        closeEditor(
            editorType,
            openedRaw,
            initialEditorData,
            initialEditorTime,
            initialEditorNotes,
            initialSymptomType,
            initialMealLink,
            initialMilkMethodKey,
            prefillRecentBottleAmount,
            initialDiaperType,
            wakeUp,
            editorLaunchNonce
        )
    }
}

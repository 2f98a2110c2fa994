/*
 * Binds twelve editor states into one function object whose invoke passes them all to closeEditor.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState

/**
 * Captures state holders rather than snapshots, so the values that closeEditor sees are those
 * current when invoke runs, not those at construction.
 */
private class BabyRecordsCloseEditorHandler(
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
      // Keep this positional order aligned with closeEditor's signature, since several arguments
      // share a type and a mix-up would not be caught by the compiler.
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
          editorLaunchNonce,
      )
    }
}

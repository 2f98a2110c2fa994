/*
 * Wraps twelve editor-related Compose states in a no-argument function object, so that invoking it
 * runs closeEditor on exactly those states.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the MutableState holders themselves, not their values, so each invoke acts on whatever the
 * states contain at call time.
 */
private class BabyRecordsCloseEditorAction(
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
      // The arguments are positional and most share the type MutableState<String?>, so a swapped
      // pair would still compile; keep this order matched to closeEditor's parameters.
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

/*
 * Packages twelve editor states as a `() -> Unit` so that any caller expecting a plain lambda can
 * trigger closeEditor on them.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState

/**
 * Each constructor parameter is a state holder, so a single instance keeps acting on the live
 * states for as long as it is held.
 */
private class BabyRecordsCloseEditorCallback(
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
      // Most of these arguments are MutableState<String?> and are passed by position, so
      // reordering them here would compile but hand closeEditor the wrong state.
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

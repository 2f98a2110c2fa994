/*
 * Applies one pending widget tap to the baby records screen for the shown baby. It reads the
 * command from a State and drops it unless its babyId matches this baby. It then clears seven
 * sheet and dialog states and dispatches on the tap action: some actions go to RecordActions, some
 * open a preset editor through openWidgetPresetEditor, and the rest only reset the editor states
 * through closeEditor. Afterwards the model is told to consume the command by its requestId. The
 * editor MutableStates pass unchanged into these helpers, which read and write them directly.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.widget.WidgetTapAction

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * The twelve editor states come in one by one rather than as a single object and go in the same
 * order to closeEditor and openWidgetPresetEditor, so adding an editor state means threading it
 * through each call below.
 */
internal suspend fun CoroutineScope.handleBabyRecordsWidgetCommand(
    baby: CloudBaby,
    actions: RecordActions,
    model: CloudViewModel,
    widgetCommand: State<WidgetUiCommand?>,
    supplementOpen: MutableState<Boolean>,
    vaccineOpen: MutableState<Boolean>,
    reviewing: MutableState<CloudEvent?>,
    deleting: MutableState<CloudEvent?>,
    timerSheet: MutableState<Boolean>,
    confirmingLongTimerId: MutableState<String?>,
    choosingFoodSymptom: MutableState<Boolean>,
    editorType: MutableState<String?>,
    openedRaw: MutableState<String?>,
    initialEditorData: MutableState<String?>,
    initialEditorTime: MutableState<String?>,
    initialEditorNotes: MutableState<String?>,
    initialSymptomType: MutableState<String?>,
    initialMealLink: MutableState<String?>,
    initialMilkMethodKey: MutableState<String?>,
    prefillRecentBottleAmount: MutableState<Boolean>,
    initialDiaperType: MutableState<String?>,
    wakeUp: MutableState<Boolean>,
    editorLaunchNonce: MutableState<Long>,
) {
    // With no pending command there is nothing to do, and returning here also skips the consume
    // call at the end.
    val command = widgetCommand.value ?: return
    // A command for a different baby is left unconsumed, and no state on this screen is touched.
    if (command.babyId != baby.id) return
    // These seven overlay states are cleared before dispatch, so a tap never lands on top of one
    // of them. This has to come first, because the nursing branch may set timerSheet back to true.
    supplementOpen.value = false
    vaccineOpen.value = false
    reviewing.value = null
    deleting.value = null
    timerSheet.value = false
    confirmingLongTimerId.value = null
    choosingFoodSymptom.value = false
    when (command.action) {
        // These four actions pass only a type key to actions.add and leave the editor states alone
        // in this function.
        WidgetTapAction.RECORD_FEEDING -> actions.add("feeding")
        WidgetTapAction.RECORD_WATER -> actions.add("water")
        WidgetTapAction.RECORD_SOLID -> actions.add("solid")
        WidgetTapAction.RECORD_SLEEP -> actions.add("sleep")
        // Formula and bottle taps open the feeding editor with a preset milk method and
        // prefillMethodRecentAmount set to true; the two differ only in the method key.
        WidgetTapAction.RECORD_FORMULA -> {
            openWidgetPresetEditor(
                model = model,
                editorType = editorType,
                openedRaw = openedRaw,
                initialEditorData = initialEditorData,
                initialEditorTime = initialEditorTime,
                initialEditorNotes = initialEditorNotes,
                initialSymptomType = initialSymptomType,
                initialMealLink = initialMealLink,
                initialMilkMethodKey = initialMilkMethodKey,
                prefillRecentBottleAmount = prefillRecentBottleAmount,
                initialDiaperType = initialDiaperType,
                wakeUp = wakeUp,
                editorLaunchNonce = editorLaunchNonce,
                type = "feeding",
                milkMethodKey = "formula",
                prefillMethodRecentAmount = true,
            )
        }
        WidgetTapAction.RECORD_BREAST_BOTTLE -> {
            openWidgetPresetEditor(
                model = model,
                editorType = editorType,
                openedRaw = openedRaw,
                initialEditorData = initialEditorData,
                initialEditorTime = initialEditorTime,
                initialEditorNotes = initialEditorNotes,
                initialSymptomType = initialSymptomType,
                initialMealLink = initialMealLink,
                initialMilkMethodKey = initialMilkMethodKey,
                prefillRecentBottleAmount = prefillRecentBottleAmount,
                initialDiaperType = initialDiaperType,
                wakeUp = wakeUp,
                editorLaunchNonce = editorLaunchNonce,
                type = "feeding",
                milkMethodKey = "bottle",
                prefillMethodRecentAmount = true,
            )
        }
        // Nursing first resets the editor and clears any model error, then branches on whether a
        // timer value exists.
        WidgetTapAction.RECORD_NURSING -> {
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
            model.clearError()
            // Example: with a non-null timer value, timerSheet becomes true and no editor opens;
            // with a null timer, the feeding editor opens with method "direct".
            if (model.timer.value != null) {
                timerSheet.value = true
            } else {
                // No prefillMethodRecentAmount argument is passed here, so whatever default
                // openWidgetPresetEditor declares applies.
                openWidgetPresetEditor(
                    model = model,
                    editorType = editorType,
                    openedRaw = openedRaw,
                    initialEditorData = initialEditorData,
                    initialEditorTime = initialEditorTime,
                    initialEditorNotes = initialEditorNotes,
                    initialSymptomType = initialSymptomType,
                    initialMealLink = initialMealLink,
                    initialMilkMethodKey = initialMilkMethodKey,
                    prefillRecentBottleAmount = prefillRecentBottleAmount,
                    initialDiaperType = initialDiaperType,
                    wakeUp = wakeUp,
                    editorLaunchNonce = editorLaunchNonce,
                    type = "feeding",
                    milkMethodKey = "direct",
                )
            }
        }
        // The three diaper taps each open the diaper editor with a different preset diaperType:
        // pee, poop or both.
        WidgetTapAction.RECORD_DIAPER_PEE -> {
            openWidgetPresetEditor(
                model = model,
                editorType = editorType,
                openedRaw = openedRaw,
                initialEditorData = initialEditorData,
                initialEditorTime = initialEditorTime,
                initialEditorNotes = initialEditorNotes,
                initialSymptomType = initialSymptomType,
                initialMealLink = initialMealLink,
                initialMilkMethodKey = initialMilkMethodKey,
                prefillRecentBottleAmount = prefillRecentBottleAmount,
                initialDiaperType = initialDiaperType,
                wakeUp = wakeUp,
                editorLaunchNonce = editorLaunchNonce,
                type = "diaper",
                diaperType = "pee",
            )
        }
        WidgetTapAction.RECORD_DIAPER_POOP -> {
            openWidgetPresetEditor(
                model = model,
                editorType = editorType,
                openedRaw = openedRaw,
                initialEditorData = initialEditorData,
                initialEditorTime = initialEditorTime,
                initialEditorNotes = initialEditorNotes,
                initialSymptomType = initialSymptomType,
                initialMealLink = initialMealLink,
                initialMilkMethodKey = initialMilkMethodKey,
                prefillRecentBottleAmount = prefillRecentBottleAmount,
                initialDiaperType = initialDiaperType,
                wakeUp = wakeUp,
                editorLaunchNonce = editorLaunchNonce,
                type = "diaper",
                diaperType = "poop",
            )
        }
        WidgetTapAction.RECORD_DIAPER_BOTH -> {
            openWidgetPresetEditor(
                model = model,
                editorType = editorType,
                openedRaw = openedRaw,
                initialEditorData = initialEditorData,
                initialEditorTime = initialEditorTime,
                initialEditorNotes = initialEditorNotes,
                initialSymptomType = initialSymptomType,
                initialMealLink = initialMealLink,
                initialMilkMethodKey = initialMilkMethodKey,
                prefillRecentBottleAmount = prefillRecentBottleAmount,
                initialDiaperType = initialDiaperType,
                wakeUp = wakeUp,
                editorLaunchNonce = editorLaunchNonce,
                type = "diaper",
                diaperType = "both",
            )
        }
        // The together-mode sleep and wake taps only run closeEditor in this handler; the two
        // second-side taps below do the same in separate branches.
        WidgetTapAction.RECORD_TOGETHER_FIRST_SLEEP, WidgetTapAction.RECORD_TOGETHER_FIRST_WAKE -> {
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
        WidgetTapAction.RECORD_TOGETHER_SECOND_SLEEP -> {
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
        WidgetTapAction.RECORD_TOGETHER_SECOND_WAKE -> {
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
        WidgetTapAction.RECORD_WAKE -> {
            // The ongoing sleep from the widget is used only if it parses and may be edited.
            val wakeEvent = command.ongoingSleepRaw?.let { raw ->
                runCatching {
                    // runCatching turns any failure into null. A malformed string makes
                    // parseToJsonElement throw, and valid JSON that is not an object makes the
                    // jsonObject accessor throw, so raw "[1]" yields no wake event. The same
                    // applies if the CloudEvent constructor throws, and a null raw skips parsing
                    // entirely.
                    CloudEvent(Json.parseToJsonElement(raw).jsonObject)
                }.getOrNull().takeIf { event ->
                    event != null && model.repository.canEdit(event)
                }
            }
            // Only a parsed, editable ongoing sleep reaches chooseWake; otherwise the tap falls
            // back to resetting the editor.
            if (wakeEvent != null) {
                actions.chooseWake(wakeEvent)
            } else {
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
        // Opening home only resets the editor, since the overlays were already cleared above.
        WidgetTapAction.OPEN_HOME -> {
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
    // This is reached after every branch, including those that only reset state, so each matched
    // command is consumed once handling finishes; if a branch throws, this call is skipped.
    model.consumeWidgetCommand(command.requestId)
}

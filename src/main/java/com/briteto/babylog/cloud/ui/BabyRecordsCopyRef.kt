/*
 * Wraps the record-copy action as an object of function type (CloudEvent, LocalDate) -> Unit that
 * holds a CloudState and twelve editor state holders. Each call to invoke hands those stored
 * holders to babyRecordsCopy, together with the event and date it receives.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudState
import java.time.LocalDate

/**
 * Most holders share the type MutableState<String?>, so swapping two arguments here or in invoke
 * would still compile but would feed the wrong holder.
 */
internal class BabyRecordsCopyRef(
    private val state: CloudState,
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
    private val editorLaunchNonce: MutableState<Long>,
) : (CloudEvent, LocalDate) -> Unit {
    /**
     * The argument order must match babyRecordsCopy's parameters exactly, since every argument is
     * positional.
     */
    override fun invoke(
        event: CloudEvent,
        date: LocalDate,
    ) = babyRecordsCopy(
        state,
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
        event,
        date,
    )
}

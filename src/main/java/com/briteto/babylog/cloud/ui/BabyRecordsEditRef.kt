/*
 * Wraps the record-edit action as an object of function type (CloudEvent) -> Unit that holds the
 * view model and ten editor state holders. Each invoke forwards them with the event to
 * babyRecordsEdit. Unlike the copy wrapper, it holds no symptom-type or meal-link holders.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudEvent

/**
 * Several holders share MutableState<String?>, so a wrong order would still compile.
 */
internal class BabyRecordsEditRef(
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
    /**
     * The arguments are positional, so they must follow babyRecordsEdit's parameter order, which
     * differs from the constructor order.
     */
    override fun invoke(event: CloudEvent) =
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
            event,
        )
}

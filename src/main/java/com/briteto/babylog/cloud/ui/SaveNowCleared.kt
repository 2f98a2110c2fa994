/*
 * Finishes a nursing-timer save by passing the local acceptance flag, draft, stable event id,
 * optional original event and target to completeNursingTimerSave, together with the model's timer
 * store.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.records.NursingTimerSaveTarget
import com.briteto.babylog.cloud.records.completeNursingTimerSave

private class SaveNowCleared(
    private val accepted: Boolean,
    private val draft: CoreEventDraft,
    private val stableEventId: String,
    private val original: CloudEvent?,
    private val target: NursingTimerSaveTarget,
    private val model: CloudViewModel,
) {
    /**
     * The scope is passed as a SaveNowCurrentScope, so the helper gets the model's timer scope as
     * it stands whenever it calls it, not a snapshot.
     */
    suspend operator fun invoke(): Boolean =
        completeNursingTimerSave(
            acceptedLocally = accepted,
            draft = draft,
            eventId = stableEventId,
            original = original,
            target = target,
            store = model.timerStore,
            currentScope = SaveNowCurrentScope(model),
        )
}

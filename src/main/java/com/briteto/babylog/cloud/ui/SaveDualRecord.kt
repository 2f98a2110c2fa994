/*
 * Saves a pair of event drafts, one for each baby in the first two options, through the
 * TogetherWriter, and keeps the sheet's id and attempt state consistent for retries. When the
 * current ids were already sent and the form was edited while that result was uncertain, it first
 * probes whether those events exist, then either reports success, stops, or rotates the ids before
 * writing. The write outcome then decides whether to report success, keep the ids for a same-id
 * retry, or rotate them. localBusyState is cleared on every exit, including a thrown exception,
 * which is rethrown.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.together.TogetherAttemptProbeOutcome
import com.briteto.babylog.cloud.together.TogetherDraftTarget
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.ui.Haptics

/**
 * Needs at least two options: index 0 pairs with draftFirst and firstEventIdState, and index 1
 * pairs with draftSecond and secondEventIdState.
 */
internal suspend fun saveDualRecord(
    writer: TogetherWriter,
    haptics: Haptics,
    onSaved: (String) -> Unit,
    options: List<TogetherTargetOption>,
    draftFirst: CoreEventDraft,
    draftSecond: CoreEventDraft,
    attemptedCurrentIdsState: MutableState<Boolean>,
    editedWhileUncertainState: MutableState<Boolean>,
    attemptedSingleBabyIdState: MutableState<String?>,
    firstEventIdState: MutableState<String>,
    secondEventIdState: MutableState<String>,
    shownErrorState: MutableState<String?>,
    recordGroupIdState: MutableState<String>,
    localBusyState: MutableState<Boolean>
) {
    try {
        // An earlier attempt with these ids may have landed; check before writing again
        if (attemptedCurrentIdsState.value && editedWhileUncertainState.value) {
            val probeTargets = currentAttemptTargets(options, attemptedSingleBabyIdState, firstEventIdState, secondEventIdState)
            val targets = probeTargets.first
            val events = probeTargets.second
            val probe = writer.probeAttemptedEvents(targets, events)
            // The earlier write landed, so the edited form is not written again and the sheet
            // reports success.
            if (probe is TogetherAttemptProbeOutcome.AlreadySaved) {
                haptics.confirm()
                onSaved(probe.confirmed.notice ?: "已保存，请刷新后核对记录")
                localBusyState.value = false
                return
            }
            // The lookup failed, so the ids and flags stay unchanged and the next save probes
            // again.
            if (probe is TogetherAttemptProbeOutcome.ReadbackFailed) {
                shownErrorState.value = probe.message
                localBusyState.value = false
                return
            }
            // The session is gone, so it stops quietly without an error message.
            if (probe == TogetherAttemptProbeOutcome.SessionEnded) {
                localBusyState.value = false
                return
            }
            // Any other probe result throws, and the catch clears busy before rethrowing.
            if (probe != TogetherAttemptProbeOutcome.ConfirmedAbsent) {
                throw NoWhenBranchMatchedException()
            }
            // Only after absence is confirmed are the ids handed to rotateIds, and the write below
            // uses whatever ids it leaves.
            rotateIds(firstEventIdState, secondEventIdState, recordGroupIdState, attemptedCurrentIdsState, editedWhileUncertainState, attemptedSingleBabyIdState)
        }
        val targetFirst = TogetherDraftTarget(options[0].baby.id, draftFirst, firstEventIdState.value)
        val targetSecond = TogetherDraftTarget(options[1].baby.id, draftSecond, secondEventIdState.value)
        val groupId = recordGroupIdState.value
        val attemptedIds = attemptedCurrentIdsState.value
        val outcome = writer.createDual(targetFirst, targetSecond, groupId, attemptedIds)
        // Busy is cleared before the outcome is handled, so callbacks and error display run with
        // the sheet enabled.
        localBusyState.value = false
        if (outcome is TogetherWriteOutcome.Confirmed) {
            haptics.confirm()
            // The message comes from the writer's notice first, then the refresh hint if
            // refreshPendingNotice is set, and otherwise names both babies, as in "已为A、B保存".
            onSaved(outcome.notice ?: if (outcome.refreshPendingNotice) "已保存，请刷新后核对记录" else "已为" + options[0].baby.name + "、" + options[1].baby.name + "保存")
            return
        }
        if (outcome is TogetherWriteOutcome.Failed) {
            if (outcome.writeAttempted) {
                // A write went out. Ids are rotated only when absence is confirmed and the same
                // ids may not be retried; otherwise they are kept and flagged as attempted, so the
                // next edited save probes first.
                if (outcome.confirmedAbsent && !outcome.retryableSameIds) {
                    rotateIds(firstEventIdState, secondEventIdState, recordGroupIdState, attemptedCurrentIdsState, editedWhileUncertainState, attemptedSingleBabyIdState)
                } else {
                    attemptedCurrentIdsState.value = true
                    attemptedSingleBabyIdState.value = null
                }
            } else if (!attemptedCurrentIdsState.value && !outcome.retryableSameIds) {
                rotateIds(firstEventIdState, secondEventIdState, recordGroupIdState, attemptedCurrentIdsState, editedWhileUncertainState, attemptedSingleBabyIdState)
            }
            shownErrorState.value = outcome.message
            return
        }
        // A conflict only shows its message and leaves the ids and flags untouched.
        if (outcome is TogetherWriteOutcome.Conflict) {
            shownErrorState.value = outcome.message
            return
        }
        // SessionEnded ends with no message, and any other outcome throws.
        if (outcome != TogetherWriteOutcome.SessionEnded) {
            throw NoWhenBranchMatchedException()
        }
    } catch (th: Throwable) {
        localBusyState.value = false
        throw th
    }
}

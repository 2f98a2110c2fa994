/*
 * Runs one save attempt for a single target of the dual record sheet, keeping its id and attempt
 * state in MutableState holders shared with the caller, so the flags persist between attempts.
 * Control may first pass through writer.probeAttemptedEvents, then goes to writer.createSingle
 * with the id chosen by isFirst, and then dispatches the outcome. That dispatch either confirms
 * through haptics and onSaved, shows an error, or changes the id state. rotateIds and
 * currentAttemptTargets work on the same holders, so these flags decide whether the next attempt
 * reuses the current ids or gets new ones.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.together.TogetherAttemptProbeOutcome
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.ui.Haptics

/**
 * Coroutine body of the dual record sheet's save action for a single target.
 * If an earlier attempt with the current ids is uncertain and the draft was
 * edited since, the attempted events are probed first; otherwise (or when they
 * are confirmed absent) the event is created for [singleTarget].
 * `localBusy` is cleared on every path, including failures.
 */
internal suspend fun togetherDualSaveCoroutine(
    writer: TogetherWriter,
    haptics: Haptics,
    onSaved: (String) -> Unit,
    isFirst: Boolean,
    singleTarget: TogetherTargetOption,
    draft: CoreEventDraft,
    attemptedCurrentIds: MutableState<Boolean>,
    editedWhileUncertain: MutableState<Boolean>,
    options: List<TogetherTargetOption>,
    attemptedSingleBabyId: MutableState<String?>,
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
    shownError: MutableState<String?>,
    recordGroupId: MutableState<String>,
    localBusy: MutableState<Boolean>,
) {
    try {
        // The probe runs only when both flags are set; otherwise control goes straight to the
        // create call with the current ids.
        if (attemptedCurrentIds.value && editedWhileUncertain.value) {
            val (targets, together) = currentAttemptTargets(
                options, attemptedSingleBabyId, firstEventId, secondEventId,
            )
            // AlreadySaved, ReadbackFailed and SessionEnded all return without creating anything.
            // Only ConfirmedAbsent rotates the ids and falls through to the create below.
            when (val probe = writer.probeAttemptedEvents(targets, together)) {
                is TogetherAttemptProbeOutcome.AlreadySaved -> {
                    haptics.confirm()
                    onSaved(probe.confirmed.notice ?: "已保存，请刷新后核对记录")
                    return
                }
                is TogetherAttemptProbeOutcome.ReadbackFailed -> {
                    shownError.value = probe.message
                    return
                }
                TogetherAttemptProbeOutcome.SessionEnded -> {
                    return
                }
                TogetherAttemptProbeOutcome.ConfirmedAbsent -> {
                    rotateIds(
                        firstEventId, secondEventId, recordGroupId,
                        attemptedCurrentIds, editedWhileUncertain, attemptedSingleBabyId,
                    )
                }
            }
        }
        // The id is read after the probe branch, so ids rotated on ConfirmedAbsent are the ones
        // sent.
        val eventId = if (isFirst) firstEventId.value else secondEventId.value
        // The last argument is attemptedCurrentIds as it stands after any rotation above.
        val outcome = writer.createSingle(
            singleTarget.baby.id,
            draft,
            eventId,
            attemptedCurrentIds.value,
        )
        // Busy is cleared before the outcome callbacks run; the finally block clears it again if
        // createSingle throws.
        localBusy.value = false
        when (outcome) {
            is TogetherWriteOutcome.Confirmed -> {
                haptics.confirm()
                // The writer's notice wins. Without one, refreshPendingNotice picks the generic
                // refresh message; otherwise the message names the target baby.
                onSaved(
                    outcome.notice
                        ?: if (outcome.refreshPendingNotice) "已保存，请刷新后核对记录"
                        else "已为" + singleTarget.baby.name + "保存"
                )
            }
            is TogetherWriteOutcome.Failed -> {
                // After a real write, ids are rotated only if the server confirmed the event
                // absent and the same ids are not retryable. Otherwise the ids are kept, marked as
                // attempted, and tied to this baby so a later probe can target it.
                if (outcome.writeAttempted) {
                    if (outcome.confirmedAbsent && !outcome.retryableSameIds) {
                        rotateIds(
                            firstEventId, secondEventId, recordGroupId,
                            attemptedCurrentIds, editedWhileUncertain, attemptedSingleBabyId,
                        )
                    } else {
                        attemptedCurrentIds.value = true
                        attemptedSingleBabyId.value = singleTarget.baby.id
                    }
                } else if (!attemptedCurrentIds.value && !outcome.retryableSameIds) {
                    rotateIds(
                        firstEventId, secondEventId, recordGroupId,
                        attemptedCurrentIds, editedWhileUncertain, attemptedSingleBabyId,
                    )
                }
                // The message is shown for each Failed case, after the id state has been updated.
                shownError.value = outcome.message
            }
            is TogetherWriteOutcome.Conflict -> {
                shownError.value = outcome.message
            }
            // A session end changes nothing further.
            TogetherWriteOutcome.SessionEnded -> Unit
        }
    } finally {
        localBusy.value = false
    }
}

package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.briteto.babylog.cloud.together.TogetherAttemptProbeOutcome
import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.ui.Haptics
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Closes or switches the form without losing a save that may have landed. Once the current ids
 * were sent in a save attempt, the server is probed before anything is discarded, because a failed
 * save may still have been written.
 */
private fun handleGuardedCloseOrSwitch(
    locked: Boolean,
    scope: CoroutineScope,
    dirty: Boolean,
    probingUncertain: MutableState<Boolean>,
    attemptedCurrentIds: MutableState<Boolean>,
    shownError: MutableState<String?>,
    writer: TogetherWriter,
    haptics: Haptics,
    onSaved: (String?) -> Unit,
    options: List<TogetherTargetOption>,
    attemptedSingleBabyId: MutableState<String?>,
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
    recordGroupId: MutableState<String>,
    editedWhileUncertain: MutableState<Boolean>,
    onPendingDiscardProceed: MutableState<() -> Unit>,
    onPendingDiscardCancel: MutableState<() -> Unit>,
    onConfirmDiscard: MutableState<Boolean>,
    proceed: () -> Unit,
    cancel: () -> Unit,
    onSwitchSingle: Boolean,
) {
    // Ignored while locked or while a probe is running, so repeated taps cannot start overlapping
    // probes.
    if (locked || probingUncertain.value) return
    // These ids were never sent, so nothing can exist remotely. Only unsaved edits need a discard
    // confirmation.
    if (!attemptedCurrentIds.value) {
        if (dirty) {
            onPendingDiscardProceed.value = proceed; onPendingDiscardCancel.value = cancel; onConfirmDiscard.value = true
        } else {
            proceed()
        }
        return
    }
    // Set before launching so that further taps return early until the probe finishes.
    probingUncertain.value = true
    shownError.value = null
    scope.launch {
        val (attempted, dualAttempt) = currentAttemptTargets(
            options = options,
            singleBabyId = attemptedSingleBabyId,
            firstEventId = firstEventId,
            secondEventId = secondEventId,
        )
        val outcome = try {
            writer.probeAttemptedEvents(
                attempted = attempted,
                dualAttempt = dualAttempt,
            )
        } finally {
            // Cleared in finally so that a throwing probe cannot leave the guard blocked for good.
            probingUncertain.value = false
        }
        when (outcome) {
            TogetherAttemptProbeOutcome.SessionEnded -> cancel()
            is TogetherAttemptProbeOutcome.AlreadySaved -> {
                cancel()
                haptics.confirm()
                // The record exists, so this is reported as a save. The fallback text is used when
                // the probe gives no notice.
                onSaved(outcome.confirmed.notice ?: "已保存，请刷新后核对记录")
            }
            is TogetherAttemptProbeOutcome.ReadbackFailed -> {
                cancel()
                shownError.value = outcome.message
            }
            TogetherAttemptProbeOutcome.ConfirmedAbsent -> {
                // Confirmed absent: these ids are known to be unused and are replaced before the
                // form moves on.
                rotateIds(firstEventId, secondEventId, recordGroupId, attemptedCurrentIds, editedWhileUncertain, attemptedSingleBabyId)
                // Switching to a single record always asks for confirmation, even when nothing was
                // edited.
                if (dirty || onSwitchSingle) {
                    onPendingDiscardProceed.value = proceed
                    onPendingDiscardCancel.value = cancel
                    onConfirmDiscard.value = true
                } else {
                    proceed()
                }
            }
        }
    }
}

/**
 * The lambda reads guardedAction.value when it is called, not when it is registered, so the guard
 * always runs the latest action.
 */
private fun updateActiveFormGuard(
    guard: TogetherActiveFormGuard,
    formKey: Any,
    dirty: Boolean,
    locked: Boolean,
    dualRecord: Boolean,
    targetOptions: List<TogetherTargetOption>,
    guardedAction: State<(() -> Unit, () -> Unit) -> Unit>,
) {
    guard.update(formKey, dirty, locked, dualRecord, targetOptions) { onProceed, onCancel ->
        guardedAction.value(onProceed, onCancel)
    }
}

private fun saveTogetherRecord(
    locked: Boolean,
    selected: List<TogetherTargetOption>,
    dualRecord: Boolean,
    pickedDay: Instant,
    zone: ZoneId,
    mode: TogetherDualRecordMode,
    options: List<TogetherTargetOption>,
    dualDiaperType: String,
    scope: CoroutineScope,
    probingUncertain: MutableState<Boolean>,
    note: MutableState<String>,
    useCustomTime: MutableState<Boolean>,
    timeText: MutableState<String>,
    defaultTimeText: MutableState<String>,
    secondTimeText: MutableState<String>,
    separateForms: MutableState<Boolean>,
    primaryFeedKind: MutableState<String>,
    primaryOz: MutableState<String>,
    primaryMl: MutableState<String>,
    primaryDuration: MutableState<String>,
    sharedFeedKind: MutableState<String>,
    sharedOz: MutableState<String>,
    sharedMl: MutableState<String>,
    sharedDuration: MutableState<String>,
    primaryDiaperType: MutableState<String>,
    primaryDiaperExtras: MutableState<JsonObject>,
    extras: MutableState<JsonObject>,
    secondaryFeedKind: MutableState<String>,
    secondaryOz: MutableState<String>,
    secondaryMl: MutableState<String>,
    secondaryDuration: MutableState<String>,
    secondaryDiaperType: MutableState<String>,
    secondaryDiaperExtras: MutableState<JsonObject>,
    saving: MutableState<Boolean>,
    writer: TogetherWriter,
    haptics: Haptics,
    onSaved: (String?) -> Unit,
    attemptedCurrentIds: MutableState<Boolean>,
    attemptedSingleBabyId: MutableState<String?>,
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
    recordGroupId: MutableState<String>,
    shownError: MutableState<String?>,
    editedWhileUncertain: MutableState<Boolean>,
    sharedDiaperType: MutableState<String>,
) {
    // Does nothing while locked, while probing, or with no target selected.
    if (
        locked ||
        probingUncertain.value ||
        selected.isEmpty()
    ) return
    // One instant is shared by both time parses, so both records are checked against the same now.
    val nowUtc = Instant.now()
    try {
        // Counted in code points, so a character outside the BMP counts once toward the 120 limit.
        // A failure here is caught below and shown as a validation message.
        require(note.value.codePointCount(0, note.value.length) <= 120) { "备注请控制在120字以内" }
        // A blank or whitespace-only note is stored as null.
        val cleanNote = note.value.trim().takeIf { it.isNotEmpty() }
        if (dualRecord) {
            val firstTime = parseTogetherFormTime(
                timeText = if (useCustomTime.value) timeText.value else defaultTimeText.value,
                pickedDay = pickedDay,
                now = nowUtc,
                zone = zone,
            )
            val secondTime = parseTogetherFormTime(
                timeText = if (useCustomTime.value) secondTimeText.value else defaultTimeText.value,
                pickedDay = pickedDay,
                now = nowUtc,
                zone = zone,
            )
            // Dual mode reads options[0] and options[1]. An index error is caught by the same
            // handler below.
            val first = buildParticipantDraft(
                mode = mode,
                option = options[0],
                occurredAt = firstTime,
                note = cleanNote,
                nowUtc = nowUtc,
                feeding = if (separateForms.value) {
                    FeedingFormSpec(primaryFeedKind.value, primaryOz.value, primaryMl.value, primaryDuration.value)
                } else {
                    FeedingFormSpec(sharedFeedKind.value, sharedOz.value, sharedMl.value, sharedDuration.value)
                },
                diaper = if (separateForms.value) {
                    // A poop-only baby cannot log a pee change; it is stored as poop.
                    (if (options[0].state.diaperScope == "poop_only" && primaryDiaperType.value == "pee") "poop" else primaryDiaperType.value) to primaryDiaperExtras.value
                } else {
                    dualDiaperType to extras.value
                },
            )
            val second = buildParticipantDraft(
                mode = mode,
                option = options[1],
                occurredAt = secondTime,
                note = cleanNote,
                nowUtc = nowUtc,
                feeding = if (separateForms.value) {
                    FeedingFormSpec(secondaryFeedKind.value, secondaryOz.value, secondaryMl.value, secondaryDuration.value)
                } else {
                    FeedingFormSpec(sharedFeedKind.value, sharedOz.value, sharedMl.value, sharedDuration.value)
                },
                diaper = if (separateForms.value) {
                    (if (options[1].state.diaperScope == "poop_only" && secondaryDiaperType.value == "pee") "poop" else secondaryDiaperType.value) to secondaryDiaperExtras.value
                } else {
                    dualDiaperType to extras.value
                },
            )
            // Both drafts are built before saving is set, so a validation error never leaves
            // saving on.
            saving.value = true
            scope.launch {
                // The ids are marked as attempted before the write starts, so a close after any
                // failure probes instead of silently discarding.
                attemptedCurrentIds.value = true
                // Null means the attempt was a dual pair; the single path stores the baby id
                // instead.
                attemptedSingleBabyId.value = null
                editedWhileUncertain.value = false
                writer.saveAndVerifyDualRecordPair(options, first, second)
                    .fold(
                        onSuccess = { outcome ->
                            rotateIds(firstEventId, secondEventId, recordGroupId, attemptedCurrentIds, editedWhileUncertain, attemptedSingleBabyId)
                            haptics.confirm()
                            onSaved(outcome.notice)
                        },
                        onFailure = { error ->
                            shownError.value = error.message
                            haptics.reject()
                        },
                    )
                saving.value = false
            }
        } else {
            // single() throws unless exactly one target is selected, and that is caught below.
            val option = selected.single()
            // The selected baby decides which inputs apply. A match with options[0] uses the
            // primary fields and timeText; any other baby uses the secondary fields and
            // secondTimeText.
            val firstParent = option.baby.id == options[0].baby.id
            val firstTime = parseTogetherFormTime(
                timeText = if (useCustomTime.value) {
                    if (firstParent) timeText.value else secondTimeText.value
                } else {
                    defaultTimeText.value
                },
                pickedDay = pickedDay,
                now = nowUtc,
                zone = zone,
            )
            val draft = buildParticipantDraft(
                mode = mode,
                option = option,
                occurredAt = firstTime,
                note = cleanNote,
                nowUtc = nowUtc,
                feeding = if (separateForms.value) {
                    if (firstParent) {
                        FeedingFormSpec(primaryFeedKind.value, primaryOz.value, primaryMl.value, primaryDuration.value)
                    } else {
                        FeedingFormSpec(secondaryFeedKind.value, secondaryOz.value, secondaryMl.value, secondaryDuration.value)
                    }
                } else {
                    FeedingFormSpec(sharedFeedKind.value, sharedOz.value, sharedMl.value, sharedDuration.value)
                },
                diaper = if (separateForms.value) {
                    if (firstParent) {
                        (if (option.state.diaperScope == "poop_only" && primaryDiaperType.value == "pee") "poop" else primaryDiaperType.value) to primaryDiaperExtras.value
                    } else {
                        (if (option.state.diaperScope == "poop_only" && secondaryDiaperType.value == "pee") "poop" else secondaryDiaperType.value) to secondaryDiaperExtras.value
                    }
                } else {
                    (if (option.state.diaperScope == "poop_only" && sharedDiaperType.value == "pee") "poop" else sharedDiaperType.value) to extras.value
                },
            )
            saving.value = true
            scope.launch {
                attemptedCurrentIds.value = true
                // Stores which baby the ids were sent for, so a later probe checks only that
                // event.
                attemptedSingleBabyId.value = option.baby.id
                editedWhileUncertain.value = false
                writer.saveAndVerifySingleRecord(option, draft)
                    .fold(
                        onSuccess = { outcome ->
                            rotateIds(firstEventId, secondEventId, recordGroupId, attemptedCurrentIds, editedWhileUncertain, attemptedSingleBabyId)
                            haptics.confirm()
                            onSaved(outcome.notice)
                        },
                        onFailure = { error ->
                            shownError.value = error.message
                            haptics.reject()
                        },
                    )
                saving.value = false
            }
        }
    } catch (error: Exception) {
        shownError.value = friendlyValidationMessage(error)
    }
}

/** Guarded close whose cancel path leaves the form as it is. */
private fun guardedCloseAction(
    proceed: () -> Unit,
    locked: Boolean,
    scope: CoroutineScope,
    dirty: Boolean,
    probingUncertain: MutableState<Boolean>,
    attemptedCurrentIds: MutableState<Boolean>,
    shownError: MutableState<String?>,
    writer: TogetherWriter,
    haptics: Haptics,
    onSaved: (String?) -> Unit,
    options: List<TogetherTargetOption>,
    attemptedSingleBabyId: MutableState<String?>,
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
    recordGroupId: MutableState<String>,
    editedWhileUncertain: MutableState<Boolean>,
    onPendingDiscardProceed: MutableState<() -> Unit>,
    onPendingDiscardCancel: MutableState<() -> Unit>,
    onConfirmDiscard: MutableState<Boolean>
) = handleGuardedCloseOrSwitch(
    locked = locked,
    scope = scope,
    dirty = dirty,
    probingUncertain = probingUncertain,
    attemptedCurrentIds = attemptedCurrentIds,
    shownError = shownError,
    writer = writer,
    haptics = haptics,
    onSaved = onSaved,
    options = options,
    attemptedSingleBabyId = attemptedSingleBabyId,
    firstEventId = firstEventId,
    secondEventId = secondEventId,
    recordGroupId = recordGroupId,
    editedWhileUncertain = editedWhileUncertain,
    onPendingDiscardProceed = onPendingDiscardProceed,
    onPendingDiscardCancel = onPendingDiscardCancel,
    onConfirmDiscard = onConfirmDiscard,
    proceed = proceed,
    cancel = {},
    onSwitchSingle = false,
)

package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.together.TogetherAttemptProbeOutcome
import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.ui.Haptics
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readCloudEvent(state: MutableState<CloudEvent?>): CloudEvent? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

private fun readEditingEvent(state: MutableState<CloudEvent?>): CloudEvent? = state.value

private fun readServerError(state: MutableState<String?>): String? = state.value

private fun readAttemptedEventId(state: MutableState<String?>): String? = state.value

private fun readAttemptedDraftSignature(state: MutableState<String?>): String? = state.value

private fun readOverrideCreateId(state: MutableState<String?>): String? = state.value

private fun readLastSubmittedId(state: MutableState<String?>): String? = state.value

private fun readDraft(state: MutableState<CoreEventDraft?>): CoreEventDraft? = state.value

private fun isChildDirty(state: MutableState<Boolean>): Boolean = state.value

private fun setChildDirty(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setExternalDiscardVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setProbingUncertain(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingDiscardProceed(state: MutableState<() -> Unit>): () -> Unit = state.value

private fun readPendingDiscardCancel(state: MutableState<() -> Unit>): () -> Unit = state.value

/**
 * Shared guarded close or switch path.
 *
 * An uncertain create (no event being edited, with an attempted event id) or an
 * uncertain update is probed first: an attempt that turns out to be saved or unreadable
 * cancels, and only an attempt confirmed absent lets the close go on. Unsaved child work
 * (or a conflict draft) asks for an explicit discard choice before proceeding.
 * Otherwise the normal close runs immediately.
 */
@Suppress("ReturnCount")
private fun handleGuardedCloseOrSwitch(
    busy: Boolean,
    editing: CloudEvent?,
    scope: CoroutineScope,
    hasConflictDraft: Boolean,
    attemptedEventId: MutableState<String?>,
    uncertainUpdateDraft: MutableState<CoreEventDraft?>,
    probingUncertain: MutableState<Boolean>,
    serverError: MutableState<String?>,
    writer: TogetherWriter,
    baby: CloudBaby,
    haptics: Haptics,
    onSaved: (String?) -> Unit,
    overrideCreateId: MutableState<String?>,
    lastSubmittedId: MutableState<String?>,
    attemptedDraftSignature: MutableState<String?>,
    childDirty: MutableState<Boolean>,
    pendingDiscardProceed: MutableState<() -> Unit>,
    pendingDiscardCancel: MutableState<() -> Unit>,
    externalDiscardVisible: MutableState<Boolean>,
    onProceed: () -> Unit,
    onCancel: () -> Unit,
    alwaysPromptDiscardAfterAbsent: Boolean = false,
) {
    // When busy, neither onProceed nor onCancel is called, so the caller gets no callback and the
    // sheet stays as it is.
    if (busy) return // busy — close and switch stay disabled
    val createUncertain = readAttemptedEventId(attemptedEventId)
    val updateUncertain = readDraft(uncertainUpdateDraft)
    // Branch order matters. A create is probed only when nothing is being edited, and an update
    // only while editing. An attempted id left over during an edit falls through to the dirty
    // check.
    when {
        createUncertain != null && editing == null -> {
            // The probing flag is set and the old error cleared before launching, so the stale
            // message is gone while the probe runs.
            setProbingUncertain(probingUncertain, true)
            setServerError(serverError, null)
            scope.launch {
                // The finally clears the probing flag even if the probe throws or the coroutine is
                // cancelled. In that case the exception still propagates and no callback runs.
                val outcome = try {
                    writer.probeAttemptedEvents(listOf(baby.id to createUncertain), false)
                } finally {
                    setProbingUncertain(probingUncertain, false)
                }
                when (outcome) {
                    is TogetherAttemptProbeOutcome.AlreadySaved -> {
                        // A saved attempt cancels the close, and the notice goes through onSaved
                        // instead.
                        onCancel()
                        haptics.confirm(); onSaved(
                            outcome.confirmed.notice
                                ?: "\u5df2\u4fdd\u5b58\uff0c\u8bf7\u5237\u65b0\u540e\u6838\u5bf9\u8bb0\u5f55",
                        )
                    }
                    is TogetherAttemptProbeOutcome.ReadbackFailed -> {
                        onCancel(); setServerError(serverError, outcome.message)
                    }
                    TogetherAttemptProbeOutcome.SessionEnded -> { onCancel() }
                    TogetherAttemptProbeOutcome.ConfirmedAbsent -> {
                        // The uncertain create is confirmed absent, so a later save must
                        // start with a fresh correlation id instead of reusing the uncertain
                        // one. With unsaved child work, leaving waits behind an explicit
                        // discard prompt; either choice keeps the fresh id.
                        setOverrideCreateId(overrideCreateId, UUID.randomUUID().toString())
                        // The last submitted id is read back from the override state, so both hold
                        // the same fresh id.
                        setLastSubmittedId(lastSubmittedId, readOverrideCreateId(overrideCreateId))
                        // Clearing the attempted id and signature means the next close skips the
                        // probe.
                        setAttemptedEventId(attemptedEventId, null)
                        setAttemptedDraftSignature(attemptedDraftSignature, null)
                        // This branch checks only child dirtiness and the prompt flag.
                        // hasConflictDraft is not consulted here, unlike the update branch.
                        if (!isChildDirty(childDirty) && !alwaysPromptDiscardAfterAbsent) {
                            onProceed()
                        } else {
                            // Both callbacks are stored before the prompt becomes visible, so the
                            // prompt has them when it shows.
                            setPendingDiscardProceed(pendingDiscardProceed, onProceed)
                            setPendingDiscardCancel(pendingDiscardCancel, onCancel)
                            setExternalDiscardVisible(externalDiscardVisible, true)
                        }
                    }
                }
            }
        }
        updateUncertain != null && editing != null -> {
            setProbingUncertain(probingUncertain, true)
            setServerError(serverError, null)
            scope.launch {
                val outcome = try {
                    // The probe compares the uncertain draft against the event being edited, for
                    // this baby.
                    writer.probeAttemptedUpdate(baby.id, editing, updateUncertain)
                } finally {
                    setProbingUncertain(probingUncertain, false)
                }
                when (outcome) {
                    is TogetherAttemptProbeOutcome.AlreadySaved -> {
                        onCancel()
                        haptics.confirm(); onSaved(
                            outcome.confirmed.notice
                                ?: "\u5df2\u4fdd\u5b58\uff0c\u8bf7\u5237\u65b0\u540e\u6838\u5bf9\u8bb0\u5f55",
                        )
                    }
                    is TogetherAttemptProbeOutcome.ReadbackFailed -> {
                        onCancel(); setServerError(serverError, outcome.message)
                    }
                    TogetherAttemptProbeOutcome.SessionEnded -> { onCancel() }
                    TogetherAttemptProbeOutcome.ConfirmedAbsent -> {
                        // The update never landed: drop the uncertain draft, then leave,
                        // prompting first when there is unsaved work.
                        setUncertainUpdateDraft(uncertainUpdateDraft, null)
                        if (!isChildDirty(childDirty) && !hasConflictDraft && !alwaysPromptDiscardAfterAbsent) {
                            onProceed()
                        } else {
                            setPendingDiscardProceed(pendingDiscardProceed, onProceed)
                            setPendingDiscardCancel(pendingDiscardCancel, onCancel)
                            setExternalDiscardVisible(externalDiscardVisible, true)
                        }
                    }
                }
            }
        }
        // With no uncertain attempt, nothing unsaved and no conflict draft, the close proceeds at
        // once.
        !isChildDirty(childDirty) && !hasConflictDraft -> onProceed()
        else -> {
            // Unsaved work with no uncertainty needs the same explicit discard choice.
            setPendingDiscardProceed(pendingDiscardProceed, onProceed)
            setPendingDiscardCancel(pendingDiscardCancel, onCancel)
            setExternalDiscardVisible(externalDiscardVisible, true)
        }
    }
}

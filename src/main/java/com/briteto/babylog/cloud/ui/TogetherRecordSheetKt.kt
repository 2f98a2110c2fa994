/*
 * Hosts one record editor for a shared baby and routes its save, delete and close actions through
 * a TogetherWriter. TogetherScopedSingleEditorHost picks one of four editors by record kind and
 * derives write rights from the effective role and who recorded the entry. It keeps per-request
 * state (busy flags, server error, pending discard callbacks, retry markers) that both the editors
 * and submitDraft read and write. Saves go through submitDraft, which launches the write on the
 * composition's coroutine scope and keeps the attempted id or draft when the outcome is uncertain.
 * Guarded closes and sub-record switches go through handleGuardedCloseOrSwitch, and deletes need a
 * confirmation dialog before writer.deleteSingle runs.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import com.briteto.babylog.ui.Haptics
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import com.briteto.babylog.cloud.growth.vaccineManufacturerSuggestions
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.growthRecordTypes
import com.briteto.babylog.cloud.model.healthRecordTypes
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.records.AdditionalCloudRecordEditor
import com.briteto.babylog.cloud.records.CoreCloudRecordEditor
import com.briteto.babylog.cloud.records.GrowthCloudRecordEditor
import com.briteto.babylog.cloud.records.HealthCloudRecordEditor
import com.briteto.babylog.cloud.together.TogetherBabyState
import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.ui.rememberHaptics
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Renders the editor for one request and re-derives the rights, conflict and retry flags on every
 * recomposition, so each editor sees values that match the current state.
 */
@Composable

internal fun TogetherScopedSingleEditorHost(
    request: TogetherScopedEditorRequest,
    sessionToken: String,
    baby: CloudBaby,
    babyState: TogetherBabyState,
    currentUserId: String,
    writer: TogetherWriter,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
    onDeleted: (CloudEvent, String) -> Unit,
    guard: TogetherActiveFormGuard? = null,
    roleOverride: String? = null,
    eventsOverride: List<CloudEvent>? = null,
    olderUnloadedOverride: Boolean? = null,
    babyLabel: String? = null,
) {
    // A "jaundice" request is shown as a symptom record with sub-kind "jaundice": recordKind
    // becomes "symptom" and recordSubKind "jaundice". Any other kind passes through unchanged with
    // a null sub-kind, and only the health editor receives the sub-kind.
    val recordKind = if (request.recordKind == "jaundice") "symptom" else request.recordKind
    val recordSubKind = if (request.recordKind == "jaundice") "jaundice" else null
    val original = request.original
    // Starts as the request's record and is replaced by the server's latest record after a
    // Conflict in submitDraft; keying on request resets it for each new request.
    val authoritativeOriginal = remember(request) { mutableStateOf(original) }
    val currentOriginal = authoritativeOriginal.value
    val localBusy = remember(request) { mutableStateOf(false) }
    val switchingRecord = remember(request) { mutableStateOf(false) }
    val serverError = remember(request) { mutableStateOf<String?>(null) }
    // These four markers use rememberSaveable keyed by baby, kind and record id, so they survive
    // state restoration. The remember(request) values around them do not, and reset whenever the
    // request changes.
    val overrideCreateId = rememberSaveable(request.babyId, request.recordKind, original?.id) { mutableStateOf<String?>(null) }
    val lastSubmittedId = rememberSaveable(request.babyId, request.recordKind, original?.id) { mutableStateOf<String?>(null) }
    val attemptedEventId = rememberSaveable(request.babyId, request.recordKind, original?.id) { mutableStateOf<String?>(null) }
    val attemptedDraftSignature = rememberSaveable(request.babyId, request.recordKind, original?.id) { mutableStateOf<String?>(null) }
    // A non-null value marks an update whose outcome is unknown; the next update is then sent as a
    // retry.
    val uncertainUpdateDraft = remember(request) { mutableStateOf<CoreEventDraft?>(null) }
    val hasUserEdit = remember(request) { mutableStateOf(false) }
    val recordSubSwitchBusy = remember(request) { mutableStateOf(false) }
    // A non-null pendingProceed makes discardVisible true, which opens the editor's external
    // discard dialog; pendingAbort is what staying runs.
    val pendingProceed = remember(request) { mutableStateOf<(() -> Unit)?>(null) }
    val pendingAbort = remember(request) { mutableStateOf<(() -> Unit)?>(null) }
    val pendingDeleteOriginal = remember(request) { mutableStateOf<CloudEvent?>(null) }
    // Any of the outer busy flag, a local save or delete, or a record switch blocks new writes and
    // disables the delete buttons.
    val writerOperationActive = busy || localBusy.value || switchingRecord.value
    // True only for an existing record whose stored version moved away from the request's version.
    // For example, the request holds version 3 and a Conflict stores version 4; new records never
    // count.
    val hasServerVersionConflict = currentOriginal != null && original != null && currentOriginal.version != original.version
    // An unresolved create id or an uncertain update draft both mean the last write's outcome
    // still has to be checked.
    val hasRetrySignal = attemptedEventId.value != null || uncertainUpdateDraft.value != null
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // A null or "unknown" override falls back to the role in babyState.
    val effectiveRole = roleOverride.takeUnless { it == "unknown" } ?: babyState.role
    val mayWriteRole = effectiveRole in TogetherWriter.WRITABLE_ROLES
    // Owners and admins may edit any editable record; a caregiver only one whose
    // recorded_by_user_id equals currentUserId. Both also need a writable role.
    val canEditOriginal = currentOriginal != null &&
        mayWriteRole &&
        currentOriginal.editable &&
        (
            effectiveRole in setOf("owner", "admin") ||
                (effectiveRole == "caregiver" && text(currentOriginal.raw, "recorded_by_user_id") == currentUserId)
            )
    // Existing records need edit rights on the record; new records only need a writable role.
    val canWrite = if (currentOriginal != null) canEditOriginal else mayWriteRole
    val resolvedEvents = eventsOverride ?: babyState.events
    // A given olderUnloadedOverride is used as-is. Otherwise history counts as complete only when
    // the events come from babyState and nothing older is left unloaded.
    val resolvedHistoryComplete = olderUnloadedOverride ?: (eventsOverride == null && !babyState.olderUnloaded)
    // Uses a non-blank babyLabel first, then the trimmed baby name, then a fixed fallback label.
    val resolvedBabyLabel = babyLabel?.takeUnless { it.isBlank() } ?: baby.name.trim().ifEmpty { "宝宝" }
    // A fresh identity object per request that tells the guard which host is updating or
    // detaching.
    val requestToken = remember(request) { Any() }

    // Guard-driven closes pass the caller's proceed and abort with a true flag; the sub-record
    // switch below passes onDismiss, an empty abort and false.
    val guardedCloseOrSwitch: (() -> Unit, () -> Unit) -> Unit = { proceed, abort ->
        handleGuardedCloseOrSwitch(
            writerOperationActive,
            currentOriginal,
            scope,
            hasServerVersionConflict,
            attemptedEventId,
            uncertainUpdateDraft,
            switchingRecord,
            serverError,
            writer,
            baby,
            haptics,
            onSaved,
            overrideCreateId,
            lastSubmittedId,
            attemptedDraftSignature,
            hasUserEdit,
            pendingProceed,
            pendingAbort,
            recordSubSwitchBusy,
            proceed,
            abort,
            true,
        )
    }
    // Lets the callback registered with the guard always call the newest lambda, which captures
    // this composition's state rather than the first one's.
    val latestGuardedCloseOrSwitch by androidx.compose.runtime.rememberUpdatedState(guardedCloseOrSwitch)
    if (guard != null) {
        // The form counts as dirty after a user edit or once the server version moved on.
        val guardDirty = hasUserEdit.value || hasServerVersionConflict
        // Picks the id in priority order: pending create attempt, then kept create id, then last
        // submitted id, then the opened record's id.
        val guardRecordId = attemptedEventId.value
            ?: overrideCreateId.value
            ?: lastSubmittedId.value
            ?: currentOriginal?.id
        val guardRecordIds = listOfNotNull(guardRecordId)
        // Runs after every successful composition, so the guard always holds the current busy,
        // dirty and retry state.
        SideEffect {
            guard.update(requestToken, writerOperationActive, guardDirty, hasRetrySignal, guardRecordIds) { proceed, abort ->
                latestGuardedCloseOrSwitch(proceed, abort)
            }
        }
        // Detaches this request's registration when the host leaves composition or the guard or
        // request changes.
        DisposableEffect(guard, requestToken) {
            onDispose { guard.detach(requestToken) }
        }
    }

    // Null when there is no record or the user may not edit it, so editors get no delete action.
    // Tapping only stages the record for the confirmation dialog.
    val deleteOriginal: (() -> Unit)? = (if (canEditOriginal) currentOriginal else null)?.let { recordToDelete ->
        { pendingDeleteOriginal.value = recordToDelete }
    }
    // Runs the pending proceed action (or closes the editor) and clears the pending close request.
    val requestClose: () -> Unit = {
        val proceed = pendingProceed.value
        pendingProceed.value = null
        pendingAbort.value = null
        recordSubSwitchBusy.value = false
        (proceed ?: onDismiss).invoke()
    }
    // Closes the pending discard prompt and runs its abort action, if any, without dismissing the
    // editor.
    val cancelEdit: () -> Unit = {
        val abort = pendingAbort.value
        pendingProceed.value = null
        pendingAbort.value = null
        recordSubSwitchBusy.value = false
        abort?.invoke()
    }
    // Returns true when the request was taken over by the guarded close flow.
    val requestRecordSubSwitch: () -> Boolean = {
        if (hasRetrySignal) {
            // A sub-record switch with a retry signal is routed through the guarded flow, which
            // dismisses the editor once resolved and aborts into nothing.
            handleGuardedCloseOrSwitch(
                writerOperationActive,
                currentOriginal,
                scope,
                hasServerVersionConflict,
                attemptedEventId,
                uncertainUpdateDraft,
                switchingRecord,
                serverError,
                writer,
                baby,
                haptics,
                onSaved,
                overrideCreateId,
                lastSubmittedId,
                attemptedDraftSignature,
                hasUserEdit,
                pendingProceed,
                pendingAbort,
                recordSubSwitchBusy,
                onDismiss,
                {},
                false,
            )
            true
        } else {
            false
        }
    }
    val hasVerificationSignal = hasRetrySignal || hasServerVersionConflict

    // The guarded close asks the editor to show its discard dialog; proceeding runs requestClose and
    // staying runs cancelEdit. Leaving is allowed unless the guarded flow takes the request over.
    val discardVisible = pendingProceed.value != null
    // Leaving is refused whenever a retry signal exists, because requestRecordSubSwitch has then
    // taken the request over.
    val canLeave: () -> Boolean = { !requestRecordSubSwitch() }
    // Binds all host state into submitDraft. The editor's id matters only for a new record that
    // has no kept create id.
    val submit: (CoreEventDraft, String) -> Unit = { draft, id ->
        submitDraft(
            writerOperationActive, scope, serverError, localBusy, writer, baby, haptics, onSaved,
            resolvedBabyLabel, overrideCreateId, lastSubmittedId, authoritativeOriginal, attemptedEventId,
            attemptedDraftSignature, uncertainUpdateDraft, draft, id,
        )
    }
    when {
        recordKind in growthRecordTypes -> {
            // Vaccine manufacturer suggestions are loaded only when the user can write; read-only
            // or other growth types get an empty list.
            val vaccineManufacturerSuggestions = if (recordKind == "vaccine" && canWrite) {
                val vaccineHistory = remember(sessionToken, baby.id, effectiveRole) { mutableStateOf<List<CloudEvent>>(emptyList()) }
                // Reloads whenever session, baby or role changes; until the read returns,
                // suggestions come from an empty history.
                LaunchedEffect(sessionToken, baby.id, effectiveRole) {
                    vaccineHistory.value = writer.readVaccineHistory(sessionToken, baby.id)
                }
                vaccineManufacturerSuggestions(vaccineHistory.value, baby.id, currentOriginal?.id)
            } else {
                emptyList()
            }
            GrowthCloudRecordEditor(
                type = recordKind,
                event = currentOriginal,
                busy = writerOperationActive,
                babyName = babyLabel,
                canSave = canWrite,
                onDismiss = onDismiss,
                onSave = submit,
                onDelete = deleteOriginal,
                initialData = request.initialData,
                initialTime = request.initialTimestamp,
                initialNotes = request.initialNotes,
                saveAlways = hasVerificationSignal,
                onDirtyChange = { hasUserEdit.value = it },
                externalDiscardVisible = discardVisible,
                onDiscard = requestClose,
                onExternalDiscardDismiss = cancelEdit,
                canLeave = canLeave,
                choices = vaccineManufacturerSuggestions,
            )
        }

        // Only the health editor receives the jaundice sub-kind as its symptom type.
        recordKind in healthRecordTypes -> HealthCloudRecordEditor(
            type = recordKind,
            event = currentOriginal,
            busy = writerOperationActive,
            error = serverError.value,
            canSave = canWrite,
            onDismiss = onDismiss,
            onSave = submit,
            onDelete = deleteOriginal,
            initialData = request.initialData,
            initialTimestamp = request.initialTimestamp,
            initialNotes = request.initialNotes,
            symptomType = recordSubKind,
            allowEmptySubmit = hasVerificationSignal,
            onEditingDirtyChanged = { hasUserEdit.value = it },
            externalDiscardVisible = discardVisible,
            onExternalDiscardConfirm = requestClose,
            onExternalDiscardDismiss = cancelEdit,
            onRequestClose = canLeave,
            babyName = babyLabel,
        )

        // These three kinds get the additional editor, which also receives the baby's events as
        // food history.
        recordKind in setOf("water", "solid", "medication") -> AdditionalCloudRecordEditor(
            kind = recordKind,
            event = currentOriginal,
            busy = writerOperationActive,
            errorMessage = serverError.value,
            canSave = canWrite,
            onDismiss = onDismiss,
            onSave = submit,
            onDelete = deleteOriginal,
            foodHistory = resolvedEvents,
            babyId = baby.id,
            extraJson = request.initialData,
            birthDate = baby.birthDate,
            fallbackTimestamp = request.initialTimestamp,
            initialNotes = request.initialNotes,
            forceDirty = hasVerificationSignal,
            onDirtyChange = { hasUserEdit.value = it },
            externalDiscardVisible = discardVisible,
            onExternalDiscardConfirm = requestClose,
            onExternalDiscardDismiss = cancelEdit,
            onCloseRequest = canLeave,
            titleSuffix = babyLabel,
        )

        else -> {
            // Every remaining kind uses the core editor with timers turned off. The editor's third
            // save argument is dropped.
            CoreCloudRecordEditor(
                type = recordKind,
                event = currentOriginal,
                busy = writerOperationActive,
                defaultError = serverError.value,
                readOnly = !canWrite,
                timer = null,
                onTimerChange = {},
                onDismiss = onDismiss,
                onSave = { draft, id, _ -> submit(draft, id) },
                recent = resolvedEvents,
                finishSleep = request.wakeUp,
                babyId = baby.id,
                base = request.initialData,
                defaultStart = request.initialTimestamp,
                defaultNotes = request.initialNotes,
                forceConfirmClose = hasVerificationSignal,
                onDirtyChange = { hasUserEdit.value = it },
                externalDiscardVisible = discardVisible,
                onExternalDiscardConfirm = requestClose,
                onExternalDiscardDismiss = cancelEdit,
                canDiscard = canLeave,
                subtitle = babyLabel,
                birthDate = baby.birthOrNull(),
                historyComplete = resolvedHistoryComplete,
                offerTimer = false,
            )
            // The core editor gets a separate delete button under it, disabled while any write is
            // running.
            deleteOriginal?.let { delete -> TextButton(onClick = delete, enabled = !writerOperationActive) { Text("删除这条记录") } }
        }
    }
    // Shown while a record is staged for deletion; dismissing is ignored while a write runs so the
    // dialog cannot vanish mid-delete.
    pendingDeleteOriginal.value?.let { recordToDelete ->
        AlertDialog(
            onDismissRequest = { if (!writerOperationActive) pendingDeleteOriginal.value = null },
            title = { Text("删除这条记录？") },
            text = { Text("删除后将无法恢复。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!writerOperationActive && canEditOriginal) {
                            // Busy and rights are checked again inside the click so a second tap
                            // cannot start another delete.
                            localBusy.value = true
                            serverError.value = null
                            scope.launch {
                                try {
                                    val outcome = writer.deleteSingle(baby.id, recordToDelete)
                                    // Every non-Confirmed outcome becomes an exception.
                                    // SessionEnded carries no message, so the exception message is
                                    // null and the catch below falls back to the default error
                                    // text.
                                    if (outcome !is TogetherWriteOutcome.Confirmed) {
                                        throw IllegalStateException((outcome as? TogetherWriteOutcome.Failed)?.message ?: (outcome as? TogetherWriteOutcome.Conflict)?.message)
                                    }
                                    // The dialog closes only on success; on failure it stays open
                                    // and the message lands in serverError.
                                    pendingDeleteOriginal.value = null
                                    onDeleted(recordToDelete, baby.id)
                                } catch (e: CancellationException) {
                                    // Cancellation is rethrown so leaving the screen is not
                                    // reported as a failed delete; the finally block still clears
                                    // the busy flag.
                                    throw e
                                } catch (e: Exception) {
                                    serverError.value = e.message ?: "删除失败，请稍后重试"
                                } finally {
                                    localBusy.value = false
                                }
                            }
                        }
                    },
                    enabled = !writerOperationActive && canEditOriginal,
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingDeleteOriginal.value = null },
                    enabled = !writerOperationActive,
                ) {
                    Text("返回")
                }
            },
        )
    }
}

/**
 * Saves [draft] for [baby]: a new record under the id the form keeps, or an edit of the record it
 * opened. An uncertain outcome keeps the attempt's id and draft, so a retry or close probes first;
 * a newer server version replaces the opened record.
 */
private fun submitDraft(
    busy: Boolean,
    scope: CoroutineScope,
    serverError: MutableState<String?>,
    localBusy: MutableState<Boolean>,
    writer: TogetherWriter,
    baby: CloudBaby,
    haptics: Haptics,
    onSaved: (String) -> Unit,
    babyLabel: String,
    overrideCreateId: MutableState<String?>,
    lastSubmittedId: MutableState<String?>,
    authoritativeOriginal: MutableState<CloudEvent?>,
    attemptedEventId: MutableState<String?>,
    attemptedDraftSignature: MutableState<String?>,
    uncertainUpdateDraft: MutableState<CoreEventDraft?>,
    draft: CoreEventDraft,
    id: String,
) {
    // This busy value is the one captured at composition, so a second save does nothing while a
    // write is known to run.
    if (busy) return
    val original = authoritativeOriginal.value
    // A new record uses the kept create id if there is one, else the editor's id; an edit always
    // targets the current record. For example, kept id "a" and editor id "b" give "a".
    val eventId = if (original == null) overrideCreateId.value ?: id else original.id
    localBusy.value = true
    serverError.value = null
    scope.launch {
        try {
            val outcome = if (original == null) {
                // A create counts as a retry when the previous attempt used this same id and was
                // never cleared. The markers are set before the call, so an exception or
                // cancellation leaves them in place.
                val retry = attemptedEventId.value == eventId
                attemptedEventId.value = eventId
                // The draft's string form is kept as a signature of what the pending create
                // attempt sent.
                attemptedDraftSignature.value = draft.toString()
                writer.createSingle(baby.id, draft, eventId, retry)
            } else {
                // An update counts as a retry while an uncertain draft from an earlier attempt
                // remains.
                val retry = uncertainUpdateDraft.value != null
                uncertainUpdateDraft.value = draft
                writer.updateSingle(baby.id, original, draft, retry)
            }
            // Set for every outcome that returns, including Failed, so the guard can still name
            // the record.
            lastSubmittedId.value = eventId
            when (outcome) {
                is TogetherWriteOutcome.Confirmed -> {
                    // A confirmed write clears every retry marker, so the next save starts fresh.
                    attemptedEventId.value = null
                    attemptedDraftSignature.value = null
                    uncertainUpdateDraft.value = null
                    haptics.confirm()
                    // Uses the writer's notice when present, else a default message naming the
                    // baby label.
                    onSaved(outcome.notice ?: "已保存${babyLabel}的记录")
                }
                is TogetherWriteOutcome.Failed -> {
                    // Markers are cleared only when the server confirms the record is absent;
                    // other failures keep them so the next save retries.
                    if (outcome.confirmedAbsent) {
                        attemptedEventId.value = null
                        uncertainUpdateDraft.value = null
                    }
                    serverError.value = outcome.message
                    haptics.reject()
                }
                is TogetherWriteOutcome.Conflict -> {
                    // The form switches to the server's latest record, so the next save updates
                    // that version and hasServerVersionConflict becomes true.
                    authoritativeOriginal.value = outcome.latest
                    uncertainUpdateDraft.value = null
                    serverError.value = outcome.message
                    haptics.reject()
                }
                // A session end changes nothing and leaves every marker as it was.
                TogetherWriteOutcome.SessionEnded -> Unit
            }
        } finally {
            // Clears the busy flag even when the writer throws. Exceptions are not caught here and
            // go on to the coroutine scope.
            localBusy.value = false
        }
    }
}

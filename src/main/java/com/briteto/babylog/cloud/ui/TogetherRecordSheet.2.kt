package com.briteto.babylog.cloud.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import com.briteto.babylog.cloud.records.RecordSheet
import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.ui.CollapsibleNote
import com.briteto.babylog.ui.RecordSummaryCard
import com.briteto.babylog.ui.SaveBar
import com.briteto.babylog.ui.rememberHaptics
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject

@Composable
fun TogetherDualRecordSheet(
    mode: TogetherDualRecordMode,
    sessionToken: String,
    options: List<TogetherTargetOption>,
    writer: TogetherWriter,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
    formGeneration: Long = 0L,
    initialSelectedBabyIds: List<String>? = null,
    preferredFeedingMethod: String? = null,
    preferredDiaperType: String? = null,
    activeGuard: TogetherActiveFormGuard? = null,
) {
    // The dual sheet only works with exactly two babies.
    if (options.size != 2) {
        // Later code indexes options[0] and options[1] directly, so this early return must stay
        // ahead of every such access.
        return
    }

    // Zone and opening time are fixed per session, mode and form generation.
    val familyTimezoneId = rememberSaveable(sessionToken, mode.name, formGeneration) {
        // Stored as a zone id string so it can be saved. The zone stays fixed for this form even
        // if the device zone changes meanwhile.
        ZoneId.systemDefault().id
    }
    val familyZone = ZoneId.of(familyTimezoneId)
    // Captured once per session, mode and generation, and not saved. defaultTime is this instant
    // formatted in the family zone.
    val nowInstant = remember(sessionToken, mode.name, formGeneration) {
        Instant.now()
    }
    val defaultTime = remember(sessionToken, mode.name, formGeneration) {
        nowInstant.atZone(familyZone).format(togetherEditTime)
    }

    val eligibleIds = remember(options, mode) {
        options.filter { it.isSelectable(mode) }.map { it.baby.id }
    }
    // Requested ids are kept only if eligible, and duplicates are dropped. If none survive, or
    // none were given, every eligible baby is selected. With eligible [a, b], a request of [b, x,
    // b] gives [b], and [x] gives [a, b].
    val initialSelection = remember(eligibleIds, initialSelectedBabyIds) {
        initialSelectedBabyIds
            ?.filter(eligibleIds::contains)
            ?.distinct()
            ?.ifEmpty { null }
            ?: eligibleIds
    }
    // Keyed only on session, mode and generation, so a later change to initialSelectedBabyIds
    // leaves an existing selection alone until the generation changes.
    val selectedIds = rememberSaveable(sessionToken, mode.name, formGeneration) {
        mutableStateOf(initialSelection)
    }
    // Drop ids that are no longer eligible; when nothing is left, fall back to the initial choice.
    LaunchedEffect(eligibleIds) {
        val valid = selectedIds.value.filter(eligibleIds::contains)
        // When no baby is eligible at all, this branch is skipped and the else branch empties the
        // selection.
        if (valid.isEmpty() && eligibleIds.isNotEmpty()) {
            selectedIds.value = initialSelectedBabyIds
                ?.filter(eligibleIds::contains)
                ?.distinct()
                ?.ifEmpty { null }
                ?: eligibleIds
        } else if (valid != selectedIds.value) {
            selectedIds.value = valid
        }
    }
    // Follows the order of options, not the order of selectedIds.
    val selectedOptions = remember(options, selectedIds.value) {
        options.filter { it.baby.id in selectedIds.value }
    }
    val dualSelected = selectedOptions.size == 2

    // A method not listed in togetherFeedingMethods falls back to "formula".
    val initialFeedMethod = remember(preferredFeedingMethod) {
        preferredFeedingMethod
            ?.takeIf { method -> togetherFeedingMethods.any { it.first == method } }
            ?: "formula"
    }
    val separateTime = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(false) }
    val sharedTime = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(defaultTime) }
    val firstTime = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(defaultTime) }
    val secondTime = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(defaultTime) }
    val separateContent = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(false) }
    val sharedFeedMethod = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(initialFeedMethod) }
    val sharedAmount = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf("") }
    val sharedMinutes = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf("") }
    val sharedWaterPreset = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf("") }
    val firstFeedMethod = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(initialFeedMethod) }
    val firstAmount = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf("") }
    val firstMinutes = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf("") }
    val firstWaterPreset = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf("") }
    val secondFeedMethod = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(initialFeedMethod) }
    val secondAmount = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf("") }
    val secondMinutes = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf("") }
    val secondWaterPreset = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf("") }

    val requestedDiaper = remember(preferredDiaperType) {
        // Any other value counts as no request.
        preferredDiaperType?.takeIf { it in setOf("pee", "poop", "both") }
    }
    val initialSharedDiaper = remember(options, initialSelection, requestedDiaper) {
        // Candidates are the initial selection, or every selectable option when that selection
        // matches no option.
        val candidates = options.filter { it.baby.id in initialSelection }
            .ifEmpty { options.filter { it.isSelectable(mode) } }
        // A poop-only baby never starts on "pee".
        val poopOnly = candidates.any { it.state.diaperScope == "poop_only" }
        // The request wins unless it is "pee" and a candidate is poop-only. For example, a "pee"
        // request with one poop-only candidate gives "poop", and no request with no poop-only
        // candidate gives "pee".
        if (requestedDiaper != null && (!poopOnly || requestedDiaper != "pee")) {
            requestedDiaper
        } else if (poopOnly) {
            "poop"
        } else {
            "pee"
        }
    }
    val sharedDiaper = rememberSaveable(sessionToken, mode.name, formGeneration) {
        mutableStateOf(initialSharedDiaper)
    }
    // The JsonObject tags are held with remember, so unlike the saved fields they start empty
    // again after recreation.
    val sharedDiaperTags = remember(sessionToken, mode.name, formGeneration) { mutableStateOf(buildJsonObject { }) }
    val firstDiaper = rememberSaveable(sessionToken, mode.name, formGeneration) {
        val poopOnly = options[0].state.diaperScope == "poop_only"
        mutableStateOf(
            if (requestedDiaper == null || poopOnly && requestedDiaper == "pee") {
                if (poopOnly) "poop" else "pee"
            } else {
                requestedDiaper
            },
        )
    }
    val firstDiaperTags = remember(sessionToken, mode.name, formGeneration) { mutableStateOf(buildJsonObject { }) }
    val secondDiaper = rememberSaveable(sessionToken, mode.name, formGeneration) {
        val poopOnly = options[1].state.diaperScope == "poop_only"
        mutableStateOf(
            if (requestedDiaper == null || poopOnly && requestedDiaper == "pee") {
                if (poopOnly) "poop" else "pee"
            } else {
                requestedDiaper
            },
        )
    }
    val secondDiaperTags = remember(sessionToken, mode.name, formGeneration) { mutableStateOf(buildJsonObject { }) }
    val notes = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf("") }

    val shownError = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf<String?>(null) }
    val confirmDiscard = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(false) }
    // Neither flag is saved; after recreation both start false.
    val submitting = remember(sessionToken, mode.name, formGeneration) { mutableStateOf(false) }
    val probingUncertainIds = remember(sessionToken, mode.name, formGeneration) { mutableStateOf(false) }
    val busy = saving || submitting.value

    // Stable ids per form generation so retries reuse the same events.
    val firstEventId = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(UUID.randomUUID().toString()) }
    val secondEventId = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(UUID.randomUUID().toString()) }
    val recordGroupId = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(UUID.randomUUID().toString()) }
    val attemptedCurrentIds = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(false) }
    val editedWhileUncertain = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(false) }
    val attemptedSingleBabyId = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf<String?>(null) }

    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()

    // The form is dirty when its current snapshot differs from the one taken at open.
    val baselineSnapshot = rememberSaveable(sessionToken, mode.name, formGeneration) {
        snapshot(
            selectedIds, separateTime, sharedTime, firstTime, secondTime, separateContent,
            sharedFeedMethod, sharedAmount, sharedMinutes, sharedWaterPreset,
            firstFeedMethod, firstAmount, firstMinutes, firstWaterPreset,
            secondFeedMethod, secondAmount, secondMinutes, secondWaterPreset,
            sharedDiaper, sharedDiaperTags, firstDiaper, firstDiaperTags, secondDiaper, secondDiaperTags, notes,
        )
    }
    val currentSnapshot = snapshot(
        selectedIds, separateTime, sharedTime, firstTime, secondTime, separateContent,
        sharedFeedMethod, sharedAmount, sharedMinutes, sharedWaterPreset,
        firstFeedMethod, firstAmount, firstMinutes, firstWaterPreset,
        secondFeedMethod, secondAmount, secondMinutes, secondWaterPreset,
        sharedDiaper, sharedDiaperTags, firstDiaper, firstDiaperTags, secondDiaper, secondDiaperTags, notes,
    )
    val unchanged = currentSnapshot == baselineSnapshot
    val dirty = !unchanged

    val pendingDiscardProceed = remember(sessionToken, mode.name, formGeneration) { mutableStateOf<(() -> Unit)?>(null) }
    val pendingDiscardCancel = remember(sessionToken, mode.name, formGeneration) { mutableStateOf<(() -> Unit)?>(null) }
    val guardToken = remember(sessionToken, mode.name, formGeneration) { Any() }

    val guardedCloseOrSwitch: (() -> Unit, () -> Unit) -> Unit = { onProceed, onCancel ->
        handleGuardedCloseOrSwitch(
            busy, scope, dirty, probingUncertainIds, attemptedCurrentIds, shownError, writer, haptics, onSaved,
            options, attemptedSingleBabyId, firstEventId, secondEventId, recordGroupId, editedWhileUncertain,
            pendingDiscardProceed, pendingDiscardCancel, confirmDiscard, onProceed, onCancel, true,
        )
    }
    // The guard is handed this State, not the lambda. A close or switch started later through the
    // guard therefore runs the lambda from the newest composition, with the current dirty and busy
    // values.
    val latestGuardedCloseOrSwitch = rememberUpdatedState(guardedCloseOrSwitch)

    if (activeGuard != null) {
        val guardBusy = busy || probingUncertainIds.value
        val guardAttempted = attemptedCurrentIds.value
        // After a save attempt, the ids come from the attempted targets. Before that they follow
        // the selection: both babies give both ids, a single baby gives its own, and an empty
        // selection falls back to both.
        val guardEventIds = if (attemptedCurrentIds.value) {
            currentAttemptTargets(options, attemptedSingleBabyId, firstEventId, secondEventId).first.map { it.second }
        } else if (dualSelected) {
            listOf(firstEventId.value, secondEventId.value)
        } else if (selectedOptions.singleOrNull()?.baby?.id == options[0].baby.id) {
            listOf(firstEventId.value)
        } else if (selectedOptions.isNotEmpty()) {
            listOf(secondEventId.value)
        } else {
            listOf(firstEventId.value, secondEventId.value)
        }
        // Runs after each committed composition, so the guard only sees state from a composition
        // that was applied.
        SideEffect {
            updateActiveFormGuard(
                activeGuard, guardToken, guardBusy, dirty, guardAttempted, guardEventIds, latestGuardedCloseOrSwitch,
            )
        }
        // Released when the sheet leaves composition, when activeGuard turns null, or when the
        // guard or token changes. The token is a fresh object per session, mode and generation.
        DisposableEffect(activeGuard, guardToken) {
            onDispose {
                releaseActiveFormGuard(activeGuard, guardToken)
            }
        }
    }

    // Keyed on the message, so the same error text shown again does not trigger a second reject
    // haptic until the error has been cleared or changed.
    LaunchedEffect(shownError.value) {
        if (shownError.value != null) {
            haptics.reject()
        }
    }

    val anySelectedPoopOnly = selectedOptions.any { it.state.diaperScope == "poop_only" }
    // True only when both babies are selected and exactly one of them is poop-only.
    val mixedPoopOnly = dualSelected && anySelectedPoopOnly &&
        selectedOptions.any { it.state.diaperScope != "poop_only" }
    // Only the value shown and saved is coerced. sharedDiaper keeps "pee", so "pee" comes back
    // once the poop-only baby is deselected.
    val effectiveSharedDiaper =
        if (anySelectedPoopOnly && sharedDiaper.value == "pee") "poop" else sharedDiaper.value

    // LocalDate.now is read only when a key changes, so the date given to the summary can stay on
    // the previous day after midnight until the next edit.
    val summaryText = remember(
        mode, selectedOptions, dualSelected, separateTime.value, sharedTime.value, firstTime.value, secondTime.value,
        separateContent.value, sharedFeedMethod.value, sharedAmount.value, sharedMinutes.value, sharedWaterPreset.value,
        firstFeedMethod.value, firstAmount.value, firstMinutes.value, firstWaterPreset.value,
        secondFeedMethod.value, secondAmount.value, secondMinutes.value, secondWaterPreset.value,
        effectiveSharedDiaper, firstDiaper.value, secondDiaper.value, familyZone,
    ) {
        buildTogetherDualSummary(
            mode,
            options,
            selectedOptions,
            dualSelected,
            separateTime.value,
            sharedTime.value,
            firstTime.value,
            secondTime.value,
            separateContent.value,
            FeedingFormSpec(sharedFeedMethod.value, sharedAmount.value, sharedMinutes.value, sharedWaterPreset.value),
            FeedingFormSpec(firstFeedMethod.value, firstAmount.value, firstMinutes.value, firstWaterPreset.value),
            FeedingFormSpec(secondFeedMethod.value, secondAmount.value, secondMinutes.value, secondWaterPreset.value),
            effectiveSharedDiaper,
            if (options[0].state.diaperScope == "poop_only" && firstDiaper.value == "pee") "poop" else firstDiaper.value,
            if (options[1].state.diaperScope == "poop_only" && secondDiaper.value == "pee") "poop" else secondDiaper.value,
            LocalDate.now(familyZone),
        )
    }

    val save = {
        saveTogetherDual(
            busy, selectedOptions, dualSelected, nowInstant, familyZone, mode, options, effectiveSharedDiaper, scope,
            probingUncertainIds, notes, separateTime, firstTime, sharedTime, secondTime, separateContent,
            firstFeedMethod, firstAmount, firstMinutes, firstWaterPreset,
            sharedFeedMethod, sharedAmount, sharedMinutes, sharedWaterPreset,
            firstDiaper, firstDiaperTags, sharedDiaperTags,
            secondFeedMethod, secondAmount, secondMinutes, secondWaterPreset,
            secondDiaper, secondDiaperTags, submitting, writer, haptics, onSaved,
            attemptedCurrentIds, editedWhileUncertain, attemptedSingleBabyId, firstEventId, secondEventId,
            shownError, recordGroupId, sharedDiaper,
        )
    }
    val saveLabel = if (!busy && !probingUncertainIds.value) {
        if (dualSelected) "保存 2 条记录" else "保存记录"
    } else {
        "保存中…"
    }
    val requestClose = {
        requestCloseTogetherDual(
            onDismiss, busy, scope, dirty, probingUncertainIds, attemptedCurrentIds, shownError, writer, haptics,
            onSaved, options, attemptedSingleBabyId, firstEventId, secondEventId, recordGroupId,
            editedWhileUncertain, pendingDiscardProceed, pendingDiscardCancel, confirmDiscard,
        )
    }

    fun fieldEdited() {
        onFieldEdited(
            busy, scope, shownError, attemptedCurrentIds, editedWhileUncertain, probingUncertainIds, options,
            attemptedSingleBabyId, firstEventId, secondEventId, writer, haptics, onSaved, recordGroupId,
        )
    }

    // The fourth argument is true when fields differ from the baseline or a save has been
    // attempted, even if the fields match the baseline again.
    RecordSheet(
        mode.title,
        mode.category,
        busy || probingUncertainIds.value,
        !unchanged || attemptedCurrentIds.value,
        onDismiss,
        requestClose,
        shownError.value,
        {
            // Needs at least one selected baby, and neither a save nor probingUncertainIds in
            // progress.
            SaveBar(
                saveLabel,
                save,
                enabled = !busy && !probingUncertainIds.value && selectedOptions.isNotEmpty(),
            )
        },
    ) {
        // Selection is locked while busy. Deselecting the last selected baby is ignored, and only
        // selectable babies can be added.
        TogetherTargetSelectorRow(options, mode, selectedIds.value, !busy) { babyId ->
            if (babyId in selectedIds.value) {
                // At least one baby always stays selected.
                if (selectedIds.value.size > 1) {
                    selectedIds.value = selectedIds.value - babyId
                    fieldEdited()
                }
            } else if (options.any { it.baby.id == babyId && it.isSelectable(mode) }) {
                // Keep the canonical option order.
                selectedIds.value = options.map { it.baby.id }
                    .filter { it in selectedIds.value || it == babyId }
                // Rebuilt from options, so with options [a, b] and [b] selected, adding a gives
                // [a, b], not [b, a].
                fieldEdited()
            }
        }
        RecordSummaryCard(mode.category, summaryText)
        TogetherTimeSection(
            options,
            selectedOptions,
            dualSelected,
            separateTime.value,
            { separate ->
                if (separate && !separateTime.value) {
                    firstTime.value = sharedTime.value
                    secondTime.value = sharedTime.value
                }
                separateTime.value = separate
                fieldEdited()
            },
            sharedTime.value,
            {
                sharedTime.value = it
                fieldEdited()
            },
            firstTime.value,
            {
                firstTime.value = it
                fieldEdited()
            },
            secondTime.value,
            {
                secondTime.value = it
                fieldEdited()
            },
            familyZone,
            busy,
        )
        when (mode) {
            TogetherDualRecordMode.FEEDING -> {
                TogetherFeedingSection(
                    options,
                    selectedOptions,
                    dualSelected,
                    separateContent.value,
                    { separate ->
                        if (separate && !separateContent.value) {
                            // Same rule as for times: every switch into separate content
                            // overwrites both per-baby forms with the shared one.
                            firstFeedMethod.value = sharedFeedMethod.value
                            firstAmount.value = sharedAmount.value
                            firstMinutes.value = sharedMinutes.value
                            firstWaterPreset.value = sharedWaterPreset.value
                            secondFeedMethod.value = sharedFeedMethod.value
                            secondAmount.value = sharedAmount.value
                            secondMinutes.value = sharedMinutes.value
                            secondWaterPreset.value = sharedWaterPreset.value
                        }
                        separateContent.value = separate
                        fieldEdited()
                    },
                    FeedingFormSpec(sharedFeedMethod.value, sharedAmount.value, sharedMinutes.value, sharedWaterPreset.value),
                    { spec ->
                        sharedFeedMethod.value = spec.method
                        sharedAmount.value = spec.amount
                        sharedMinutes.value = spec.minutes
                        sharedWaterPreset.value = spec.waterPreset
                        fieldEdited()
                    },
                    FeedingFormSpec(firstFeedMethod.value, firstAmount.value, firstMinutes.value, firstWaterPreset.value),
                    { spec ->
                        firstFeedMethod.value = spec.method
                        firstAmount.value = spec.amount
                        firstMinutes.value = spec.minutes
                        firstWaterPreset.value = spec.waterPreset
                        fieldEdited()
                    },
                    FeedingFormSpec(secondFeedMethod.value, secondAmount.value, secondMinutes.value, secondWaterPreset.value),
                    { spec ->
                        secondFeedMethod.value = spec.method
                        secondAmount.value = spec.amount
                        secondMinutes.value = spec.minutes
                        secondWaterPreset.value = spec.waterPreset
                        fieldEdited()
                    },
                    busy,
                )
            }
            TogetherDualRecordMode.DIAPER -> {
                // The per-baby values passed here get the same pee-to-poop coercion for a
                // poop-only option as the summary does. The stored values are left as they are.
                TogetherDiaperSection(
                    options,
                    selectedOptions,
                    dualSelected,
                    separateContent.value,
                    { separate ->
                        if (separate && !separateContent.value) {
                            // Each baby starts from the effective shared value, with "pee" turned
                            // into "poop" for a poop-only option, and takes the shared tags.
                            firstDiaper.value = if (options[0].state.diaperScope == "poop_only" &&
                                effectiveSharedDiaper == "pee"
                            ) "poop" else effectiveSharedDiaper
                            firstDiaperTags.value = sharedDiaperTags.value
                            secondDiaper.value = if (options[1].state.diaperScope == "poop_only" &&
                                effectiveSharedDiaper == "pee"
                            ) "poop" else effectiveSharedDiaper
                            secondDiaperTags.value = sharedDiaperTags.value
                        }
                        separateContent.value = separate
                        fieldEdited()
                    },
                    anySelectedPoopOnly,
                    mixedPoopOnly,
                    effectiveSharedDiaper,
                    sharedDiaperTags.value,
                    {
                        sharedDiaper.value = it
                        fieldEdited()
                    },
                    {
                        sharedDiaperTags.value = it
                        fieldEdited()
                    },
                    if (options[0].state.diaperScope == "poop_only" && firstDiaper.value == "pee") "poop" else firstDiaper.value,
                    firstDiaperTags.value,
                    {
                        firstDiaper.value = it
                        fieldEdited()
                    },
                    {
                        firstDiaperTags.value = it
                        fieldEdited()
                    },
                    if (options[1].state.diaperScope == "poop_only" && secondDiaper.value == "pee") "poop" else secondDiaper.value,
                    secondDiaperTags.value,
                    {
                        secondDiaper.value = it
                        fieldEdited()
                    },
                    {
                        secondDiaperTags.value = it
                        fieldEdited()
                    },
                    busy,
                )
            }
        }
        CollapsibleNote(notes.value) {
            TogetherDualNoteInput(busy, notes, ::fieldEdited)
        }
    }

    if (confirmDiscard.value) {
        // Each handler reads its callback, clears both pending callbacks and hides the dialog
        // before invoking it. A callback that asks for confirmation again can then install new
        // ones without their being wiped. Dismissing the dialog behaves like 继续编辑.
        AlertDialog(
            onDismissRequest = {
                val cancel = pendingDiscardCancel.value
                pendingDiscardProceed.value = null
                pendingDiscardCancel.value = null
                confirmDiscard.value = false
                cancel?.invoke()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val proceed = pendingDiscardProceed.value
                        pendingDiscardProceed.value = null
                        pendingDiscardCancel.value = null
                        confirmDiscard.value = false
                        // Without a pending action, discarding closes the sheet.
                        if (proceed != null) {
                            proceed()
                        } else {
                            onDismiss()
                        }
                    },
                ) {
                    Text("放弃")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        val cancel = pendingDiscardCancel.value
                        pendingDiscardProceed.value = null
                        pendingDiscardCancel.value = null
                        confirmDiscard.value = false
                        cancel?.invoke()
                    },
                ) {
                    Text("继续编辑")
                }
            },
            title = {
                Text("放弃未保存的内容？")
            },
            text = {
                Text("填写的内容还没有保存。")
            },
        )
    }
}

/*
 * Builds a bottom-sheet form that records one feeding or diaper event for either or both of
 * exactly two babies, plus a sheet for picking a baby and a shared guard for closing or switching
 * forms. TogetherDualRecordSheet holds every field in Compose state keyed by session token, mode
 * and form generation. It keeps shared, first-baby and second-baby copies of each value, and the
 * section composables choose which copy to show and edit. Saving validates both drafts through
 * buildParticipantDraft before any coroutine starts, so a bad field stops the save before anything
 * is written. Each save reuses stable event ids, and after a save whose result is uncertain, any
 * edit, close or switch first probes the writer. It then either reports the record as saved,
 * rotates to fresh ids or shows an error. Dirty tracking compares a joined string snapshot of all
 * fields with the one taken when the form opened.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.together.TogetherDraftTarget
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import com.briteto.babylog.ui.SettingsRow
import androidx.compose.material3.OutlinedTextField
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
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
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.together.TogetherAttemptProbeOutcome
import com.briteto.babylog.ui.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import androidx.compose.runtime.State
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.InitialAvatar
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.HorizontalDivider
import com.briteto.babylog.ui.FormSection
import com.briteto.babylog.ui.RecordTimeRow
import com.briteto.babylog.cloud.records.WaterAmountChoices
import com.briteto.babylog.ui.AmountField
import com.briteto.babylog.ui.CareCategory
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import com.briteto.babylog.cloud.records.diaperOptions
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import com.briteto.babylog.cloud.records.parseRecordLocalTime
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.mergeCloudJson
import com.briteto.babylog.cloud.records.additionalRecordPatch
import com.briteto.babylog.cloud.records.milkPatch
import com.briteto.babylog.ui.friendlyRecordTime
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.SettingsGroup
import com.briteto.babylog.cloud.model.CloudEvent

/** 时间编辑用的日期时间格式。 */
private val togetherEditTime = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withResolverStyle(ResolverStyle.STRICT)

/**
 * Pairs of stored method key and Chinese label. The key is the value kept in the feed-method
 * states and matched in TogetherFeedingFields and buildParticipantDraft. The label is only what
 * the chips show.
 */
private val togetherFeedingMethods = listOf("formula" to "配方奶", "bottle" to "母乳瓶喂", "direct" to "亲喂", "water" to "喝水")
/**
 * Preset chips for volume fields, as (label, value) pairs, for example "30" to 30.
 */
private val togetherVolumePresets = listOf(10, 30, 60, 90, 120).map { "$it" to it }
private val togetherDurationPresets = listOf(5, 10, 15, 20, 30).map { "$it" to it }
/**
 * The full diaper choice list. A poop-only baby gets the next list instead, which leaves out
 * "pee".
 */
private val togetherAllDiaperChoices = listOf("pee" to "尿尿", "poop" to "便便", "both" to "都有")
private val togetherPoopOnlyDiaperChoices = listOf("poop" to "便便", "both" to "都有")

/**
 * Entry composable for the dual record form. It owns all form state and wires the section
 * composables, the save path, the guarded close path and the optional active-form guard together.
 */
@Composable
internal fun TogetherDualRecordSheet(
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
        // Nothing below is composed for any other count, and the code further down indexes
        // options[0] and options[1] freely because this check has passed.
        return
    }

    // Zone and opening time are fixed per session, mode and form generation.
    val familyTimezoneId = rememberSaveable(sessionToken, mode.name, formGeneration) {
        ZoneId.systemDefault().id
    }
    val familyZone = ZoneId.of(familyTimezoneId)
    // Plain remember, so the instant is taken afresh after a recreation. It is later handed to
    // time parsing as the default instant and is the source of the opening time text.
    val nowInstant = remember(sessionToken, mode.name, formGeneration) {
        Instant.now()
    }
    // The opening time text in togetherEditTime's minute-precision pattern. It seeds the shared,
    // first and second time fields.
    val defaultTime = remember(sessionToken, mode.name, formGeneration) {
        nowInstant.atZone(familyZone).format(togetherEditTime)
    }

    // Ids of the options that may be chosen in this mode, kept in options order.
    val eligibleIds = remember(options, mode) {
        options.filter { it.isSelectable(mode) }.map { it.baby.id }
    }
    // Requested ids are kept only if eligible and are de-duplicated; an empty result falls back to
    // every eligible id. With eligible [A, B], a request of [B, B, X] gives [B], a request of [X]
    // gives [A, B], and null also gives [A, B].
    val initialSelection = remember(eligibleIds, initialSelectedBabyIds) {
        initialSelectedBabyIds
            ?.filter(eligibleIds::contains)
            ?.distinct()
            ?.ifEmpty { null }
            ?: eligibleIds
    }
    // Saveable, so the chosen babies survive recreation; initialSelection only seeds it when the
    // key triple first appears.
    val selectedIds = rememberSaveable(sessionToken, mode.name, formGeneration) {
        mutableStateOf(initialSelection)
    }
    // Drop ids that are no longer eligible; when nothing is left, fall back to the initial choice.
    LaunchedEffect(eligibleIds) {
        // Example: selection [A, B] with eligible [A] gives valid [A], which differs, so the
        // selection becomes [A].
        val valid = selectedIds.value.filter(eligibleIds::contains)
        // When eligibility drops to nothing, this branch is skipped and the else-if stores the
        // empty list, which disables the save bar.
        if (valid.isEmpty() && eligibleIds.isNotEmpty()) {
            // The same filter, distinct and fallback chain as initialSelection, computed again
            // against the new eligible ids.
            selectedIds.value = initialSelectedBabyIds
                ?.filter(eligibleIds::contains)
                ?.distinct()
                ?.ifEmpty { null }
                ?: eligibleIds
        } else if (valid != selectedIds.value) {
            selectedIds.value = valid
        }
    }
    // Filtering options rather than mapping the ids keeps the canonical option order whatever
    // order the ids were added in.
    val selectedOptions = remember(options, selectedIds.value) {
        options.filter { it.baby.id in selectedIds.value }
    }
    // True only when both babies are selected. That decides between two records and one, and
    // whether the same/separate toggles are shown.
    val dualSelected = selectedOptions.size == 2

    // A preferred method that is not one of togetherFeedingMethods' keys is ignored in favour of
    // "formula".
    val initialFeedMethod = remember(preferredFeedingMethod) {
        preferredFeedingMethod
            ?.takeIf { method -> togetherFeedingMethods.any { it.first == method } }
            ?: "formula"
    }
    // Each field below keeps a shared copy plus first-baby and second-baby copies. All of them are
    // keyed by the same triple, so a new formGeneration resets the whole form to its defaults.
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

    // Only the three known diaper keys are honoured; any other preference becomes null.
    val requestedDiaper = remember(preferredDiaperType) {
        preferredDiaperType?.takeIf { it in setOf("pee", "poop", "both") }
    }
    // Example: with a request of "pee" and a poop-only baby among the candidates, the first
    // condition fails, so the result is "poop". With "both" the request stands, and with no
    // request and no poop-only baby it is "pee".
    val initialSharedDiaper = remember(options, initialSelection, requestedDiaper) {
        val candidates = options.filter { it.baby.id in initialSelection }
            .ifEmpty { options.filter { it.isSelectable(mode) } }
        // A poop-only baby never starts on "pee".
        val poopOnly = candidates.any { it.state.diaperScope == "poop_only" }
        if (requestedDiaper != null && (!poopOnly || requestedDiaper != "pee")) {
            requestedDiaper
        } else if (poopOnly) {
            "poop"
        } else {
            "pee"
        }
    }
    // Seeded once per key triple. A later change to initialSharedDiaper does not reseed a value
    // that is already remembered.
    val sharedDiaper = rememberSaveable(sessionToken, mode.name, formGeneration) {
        mutableStateOf(initialSharedDiaper)
    }
    // Tag objects use plain remember, so unlike the saveable fields they return to empty after a
    // recreation.
    val sharedDiaperTags = remember(sessionToken, mode.name, formGeneration) { mutableStateOf(buildJsonObject { }) }
    // Seeded from the first option's own scope regardless of the selection: with no request, or a
    // "pee" request for a poop-only baby, it starts at that baby's default, and otherwise at the
    // request.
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
    // The same seeding rule as firstDiaper, applied to options[1].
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

    // The message shown by the sheet. It is set by failed validation or a failed readback and
    // cleared by every field edit.
    val shownError = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf<String?>(null) }
    val confirmDiscard = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(false) }
    // submitting is the local save flag that saveTogetherRecord raises. busy also counts the
    // caller's saving flag, and both block saving, closing and edits to controls.
    val submitting = remember(sessionToken, mode.name, formGeneration) { mutableStateOf(false) }
    // True while a probe of an uncertain attempt is running. Save, close and another probe are
    // refused during it.
    val probingUncertainIds = remember(sessionToken, mode.name, formGeneration) { mutableStateOf(false) }
    val busy = saving || submitting.value

    // Stable ids per form generation so retries reuse the same events.
    val firstEventId = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(UUID.randomUUID().toString()) }
    // Ids are UUID strings kept across recreation, so a save retried with the same ids addresses
    // the same events. Only rotateIds replaces them.
    val secondEventId = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(UUID.randomUUID().toString()) }
    val recordGroupId = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(UUID.randomUUID().toString()) }
    // Marks that the current ids were used in a save whose outcome must be checked. rotateIds
    // clears it, and it makes edits, closes and switches probe first.
    val attemptedCurrentIds = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(false) }
    // Set by onFieldEdited when the user changes a field while an attempt is outstanding, and
    // cleared by rotateIds.
    val editedWhileUncertain = rememberSaveable(sessionToken, mode.name, formGeneration) { mutableStateOf(false) }
    // Non-null when the last attempt covered one baby only; currentAttemptTargets then returns
    // that single target.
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
    // Recomputed on every composition from the live state. Reading the states here makes the sheet
    // recompose whenever any field changes.
    val currentSnapshot = snapshot(
        selectedIds, separateTime, sharedTime, firstTime, secondTime, separateContent,
        sharedFeedMethod, sharedAmount, sharedMinutes, sharedWaterPreset,
        firstFeedMethod, firstAmount, firstMinutes, firstWaterPreset,
        secondFeedMethod, secondAmount, secondMinutes, secondWaterPreset,
        sharedDiaper, sharedDiaperTags, firstDiaper, firstDiaperTags, secondDiaper, secondDiaperTags, notes,
    )
    // String equality lets an edit that is undone count as clean again. Typing "60" into the
    // shared amount and then deleting it returns the snapshot to the baseline.
    val unchanged = currentSnapshot == baselineSnapshot
    val dirty = !unchanged

    // The proceed and cancel actions wait here while the discard dialog is open. Lambdas cannot be
    // saved, so after a recreation they are null even if confirmDiscard was restored.
    val pendingDiscardProceed = remember(sessionToken, mode.name, formGeneration) { mutableStateOf<(() -> Unit)?>(null) }
    val pendingDiscardCancel = remember(sessionToken, mode.name, formGeneration) { mutableStateOf<(() -> Unit)?>(null) }
    // An identity object that tells the guard which form is updating or detaching it.
    val guardToken = remember(sessionToken, mode.name, formGeneration) { Any() }

    // The switch variant passes onSwitchSingle = true, so a confirmed-absent probe always asks
    // before proceeding, even on a clean form. It captures the current busy and dirty values.
    val guardedCloseOrSwitch: (() -> Unit, () -> Unit) -> Unit = { onProceed, onCancel ->
        handleGuardedDualCloseOrSwitch(
            busy, scope, dirty, probingUncertainIds, attemptedCurrentIds, shownError, writer, haptics, onSaved,
            options, attemptedSingleBabyId, firstEventId, secondEventId, recordGroupId, editedWhileUncertain,
            pendingDiscardProceed, pendingDiscardCancel, confirmDiscard, onProceed, onCancel, true,
        )
    }
    // The guard calls through this State, so it always reaches the lambda from the latest
    // composition rather than one holding stale busy or dirty values.
    val latestGuardedCloseOrSwitch = rememberUpdatedState(guardedCloseOrSwitch)

    if (activeGuard != null) {
        // The guard is told the form is busy during a probe as well as during a save.
        val guardBusy = busy || probingUncertainIds.value
        val guardAttempted = attemptedCurrentIds.value
        // After an attempt, the guard gets the ids actually tried. Otherwise it gets the ids a
        // save would use now: both when both babies are selected, only the second event id when
        // only the second baby is selected, and both when nothing is selected.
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
        // Runs after each successful composition, so the guard always holds the state and event
        // ids of the last committed frame.
        SideEffect {
            updateActiveFormGuard(
                activeGuard, guardToken, guardBusy, dirty, guardAttempted, guardEventIds, latestGuardedCloseOrSwitch,
            )
        }
        // Keyed by guard and token, so the form detaches when the sheet leaves composition or when
        // either key changes.
        DisposableEffect(activeGuard, guardToken) {
            onDispose {
                activeGuard.detach(guardToken)
            }
        }
    }

    // Keyed by the message, so the reject haptic fires on each new error. The same message fires
    // again only after an edit has cleared it to null.
    LaunchedEffect(shownError.value) {
        if (shownError.value != null) {
            haptics.reject()
        }
    }

    // Poop-only babies among the current selection. A mixed pair is only possible when both babies
    // are selected.
    val anySelectedPoopOnly = selectedOptions.any { it.state.diaperScope == "poop_only" }
    val mixedPoopOnly = dualSelected && anySelectedPoopOnly &&
        selectedOptions.any { it.state.diaperScope != "poop_only" }
    // When any selected baby is poop-only, a stored "pee" is shown and saved as "poop", while the
    // stored value itself is left alone.
    val effectiveSharedDiaper =
        if (anySelectedPoopOnly && sharedDiaper.value == "pee") "poop" else sharedDiaper.value

    // The listed keys decide when the summary is rebuilt. The date inside is read only on a
    // rebuild, so "today" can lag until some key changes.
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

    // Arguments are positional. separateTime lands in useCustomTime, firstTime in timeText,
    // sharedTime in defaultTimeText, the amount, minutes and water preset fields in the Oz, Ml and
    // Duration slots, and sharedDiaperTags in extras. Any reordering must follow the parameter
    // list exactly.
    val save = {
        saveTogetherRecord(
            busy, selectedOptions, dualSelected, nowInstant, familyZone, mode, options, effectiveSharedDiaper, scope,
            probingUncertainIds, notes, separateTime, firstTime, sharedTime, secondTime, separateContent,
            firstFeedMethod, firstAmount, firstMinutes, firstWaterPreset,
            sharedFeedMethod, sharedAmount, sharedMinutes, sharedWaterPreset,
            firstDiaper, firstDiaperTags, sharedDiaperTags,
            secondFeedMethod, secondAmount, secondMinutes, secondWaterPreset,
            secondDiaper, secondDiaperTags, submitting, writer, haptics, onSaved,
            attemptedCurrentIds, attemptedSingleBabyId, firstEventId, secondEventId, recordGroupId,
            shownError, editedWhileUncertain, sharedDiaper,
        )
    }
    // The label counts records only when idle: "2" when both babies are selected, otherwise a
    // single-record label.
    val saveLabel = if (!busy && !probingUncertainIds.value) {
        if (dualSelected) "保存 2 条记录" else "保存记录"
    } else {
        "保存中…"
    }
    // Closing through the guard with a cancel that does nothing, so a refused or failed close just
    // leaves the sheet open.
    val requestClose = {
        guardedCloseAction(
            onDismiss, busy, scope, dirty, probingUncertainIds, attemptedCurrentIds, shownError, writer, haptics,
            onSaved, options, attemptedSingleBabyId, firstEventId, secondEventId, recordGroupId,
            editedWhileUncertain, pendingDiscardProceed, pendingDiscardCancel, confirmDiscard,
        )
    }

    // Every field change goes through here. It clears the shown error and, after an uncertain
    // attempt, starts a probe.
    fun fieldEdited() {
        onFieldEdited(
            busy, scope, shownError, attemptedCurrentIds, editedWhileUncertain, probingUncertainIds, options,
            attemptedSingleBabyId, firstEventId, secondEventId, writer, haptics, onSaved, recordGroupId,
        )
    }

    // RecordSheet gets a lock flag that covers saving and probing, and a flag that is true when
    // the form was edited or a save was attempted, along with both the plain dismiss and the
    // guarded close.
    RecordSheet(
        mode.title,
        mode.category,
        busy || probingUncertainIds.value,
        !unchanged || attemptedCurrentIds.value,
        onDismiss,
        requestClose,
        shownError.value,
        {
            // Saving needs an idle sheet, no probe running and at least one selected baby.
            SaveBar(
                saveLabel,
                save,
                enabled = !busy && !probingUncertainIds.value && selectedOptions.isNotEmpty(),
            )
        },
    ) {
        // Chips accept taps only while not busy. The lambda removes a tapped selected baby, or
        // adds an unselected eligible one.
        TogetherTargetSelectorRow(options, mode, selectedIds.value, !busy) { babyId ->
            if (babyId in selectedIds.value) {
                // At least one baby always stays selected.
                if (selectedIds.value.size > 1) {
                    // Example: [A, B] minus A leaves [B]; tapping B again is ignored by the size
                    // check.
                    selectedIds.value = selectedIds.value - babyId
                    fieldEdited()
                }
            } else if (options.any { it.baby.id == babyId && it.isSelectable(mode) }) {
                // Keep the canonical option order.
                selectedIds.value = options.map { it.baby.id }
                    .filter { it in selectedIds.value || it == babyId }
                // Example: with [B] selected, tapping A rebuilds the list in option order as [A,
                // B], not [B, A].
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
                    // Switching to separate times copies the shared time into both per-baby
                    // fields, so they start equal to what was shown. Switching back keeps them,
                    // but the shared value is shown again.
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
        // Only the section for the current mode is composed; the state for the other mode stays
        // untouched.
        when (mode) {
            TogetherDualRecordMode.FEEDING -> {
                TogetherFeedingSection(
                    options,
                    selectedOptions,
                    dualSelected,
                    separateContent.value,
                    { separate ->
                        if (separate && !separateContent.value) {
                            // Turning on separate content seeds both per-baby specs from the
                            // shared spec, all four fields each, so nothing typed is lost.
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
                TogetherDiaperSection(
                    options,
                    selectedOptions,
                    dualSelected,
                    separateContent.value,
                    { separate ->
                        if (separate && !separateContent.value) {
                            // Seeding applies each baby's own scope to the effective shared value.
                            // If only a non-poop-only first baby is selected, a shared "pee"
                            // copies as "pee" for the first baby but "poop" for a poop-only second
                            // baby.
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
        // NoteFieldContent returns a content lambda, which is invoked here with this block's
        // receiver.
        CollapsibleNote(notes.value) {
            NoteFieldContent(
                busy, notes, shownError, attemptedCurrentIds, editedWhileUncertain, probingUncertainIds, attemptedSingleBabyId,
                options, firstEventId, secondEventId, scope, writer, haptics, onSaved, recordGroupId,
            )(this)
        }
    }

    // Each dialog action clears both pending lambdas and the flag before invoking one, so a stale
    // action cannot run again.
    if (confirmDiscard.value) {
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

// Gives both events and the record group fresh ids and clears the attempt markers.
internal fun rotateIds(
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
    recordGroupId: MutableState<String>,
    attemptedCurrentIds: MutableState<Boolean>,
    editedWhileUncertain: MutableState<Boolean>,
    attemptedSingleBabyId: MutableState<String?>,
) {
    // Fresh UUIDs mean the next save creates new events instead of retrying the old ones. Clearing
    // the markers stops later edits and closes from probing.
    firstEventId.value = UUID.randomUUID().toString()
    secondEventId.value = UUID.randomUUID().toString()
    recordGroupId.value = UUID.randomUUID().toString()
    attemptedCurrentIds.value = false
    editedWhileUncertain.value = false
    attemptedSingleBabyId.value = null
}

// Returns the (baby id, event id) pairs of the last attempt and whether it covered both babies.
internal fun currentAttemptTargets(
    targetOptions: List<TogetherTargetOption>,
    attemptedSingleBabyId: MutableState<String?>,
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
): Pair<List<Pair<String, String>>, Boolean> {
    // Example: if the id equals options[0]'s id, the result is [(that id, firstEventId)] to false.
    // Any other id is paired with secondEventId.
    val singleBabyId = attemptedSingleBabyId.value
    if (singleBabyId != null) {
        return listOf(
            singleBabyId to
                if (singleBabyId == targetOptions[0].baby.id) firstEventId.value else secondEventId.value
        ) to false
    }
    // No single id recorded means the attempt covered both babies, in option order, flagged true.
    return listOf(
        targetOptions[0].baby.id to firstEventId.value,
        targetOptions[1].baby.id to secondEventId.value,
    ) to true
}

// An edit after an uncertain save attempt checks whether the attempted events were written.
internal fun onFieldEdited(
    saveInFlight: Boolean,
    scope: CoroutineScope,
    shownError: MutableState<String?>,
    attemptedCurrentIds: MutableState<Boolean>,
    editedWhileUncertain: MutableState<Boolean>,
    probingUncertainIds: MutableState<Boolean>,
    targetOptions: List<TogetherTargetOption>,
    attemptedSingleBabyId: MutableState<String?>,
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
    writer: TogetherWriter,
    haptics: Haptics,
    onSaved: (String) -> Unit,
    recordGroupId: MutableState<String>,
) {
    // Clearing happens on every edit, whether or not an attempt is outstanding.
    shownError.value = null
    if (attemptedCurrentIds.value) {
        // This is recorded even when no probe can start because one is already running or a save
        // is in flight.
        editedWhileUncertain.value = true
        if (!probingUncertainIds.value && !saveInFlight) {
            // Set before launching, so a second edit during the probe sees it and does not start
            // another.
            probingUncertainIds.value = true
            val (targets, wasDual) = currentAttemptTargets(
                targetOptions,
                attemptedSingleBabyId,
                firstEventId,
                secondEventId,
            )
            scope.launch {
                // The finally block lowers the probing flag even when the probe throws.
                val outcome = try {
                    writer.probeAttemptedEvents(targets, wasDual)
                } finally {
                    probingUncertainIds.value = false
                }
                when (outcome) {
                    is TogetherAttemptProbeOutcome.AlreadySaved -> {
                        haptics.confirm()
                        onSaved(
                            outcome.confirmed.notice
                                ?: "\u5df2\u4fdd\u5b58\uff0c\u8bf7\u5237\u65b0\u540e\u6838\u5bf9\u8bb0\u5f55"
                        )
                    }
                    // Absent: new ids are issued and the form stays open with the user's edits,
                    // ready for a fresh save.
                    TogetherAttemptProbeOutcome.ConfirmedAbsent -> rotateIds(
                        firstEventId,
                        secondEventId,
                        recordGroupId,
                        attemptedCurrentIds,
                        editedWhileUncertain,
                        attemptedSingleBabyId,
                    )
                    is TogetherAttemptProbeOutcome.ReadbackFailed -> shownError.value = outcome.message
                    TogetherAttemptProbeOutcome.SessionEnded -> Unit
                }
            }
        }
    }
}

// Joins the sheet's field values into one NUL-separated string.
private fun snapshot(
    babyIds: MutableState<List<String>>,
    firstFlag: MutableState<Boolean>,
    text1: MutableState<String>,
    text2: MutableState<String>,
    text3: MutableState<String>,
    secondFlag: MutableState<Boolean>,
    text4: MutableState<String>,
    text5: MutableState<String>,
    text6: MutableState<String>,
    text7: MutableState<String>,
    text8: MutableState<String>,
    text9: MutableState<String>,
    text10: MutableState<String>,
    text11: MutableState<String>,
    text12: MutableState<String>,
    text13: MutableState<String>,
    text14: MutableState<String>,
    text15: MutableState<String>,
    text16: MutableState<String>,
    firstJson: MutableState<JsonObject>,
    text17: MutableState<String>,
    secondJson: MutableState<JsonObject>,
    text18: MutableState<String>,
    thirdJson: MutableState<JsonObject>,
    text19: MutableState<String>,
): String = listOf(
    babyIds.value.joinToString(","),
    firstFlag.value,
    text1.value,
    text2.value,
    text3.value,
    secondFlag.value,
    text4.value,
    text5.value,
    text6.value,
    text7.value,
    text8.value,
    text9.value,
    text10.value,
    text11.value,
    text12.value,
    text13.value,
    text14.value,
    text15.value,
    text16.value,
    firstJson.value.toString(),
    text17.value,
    secondJson.value.toString(),
    text18.value,
    thirdJson.value.toString(),
    text19.value,
).joinToString("\u0000")

/**
 * Shared close or switch logic for the dual form. It refuses while locked or probing, prompts or
 * proceeds when there is no attempt, and probes the attempted events before deciding.
 */
private fun handleGuardedDualCloseOrSwitch(
    locked: Boolean,
    scope: CoroutineScope,
    dirty: Boolean,
    probingUncertain: MutableState<Boolean>,
    attemptedCurrentIds: MutableState<Boolean>,
    shownError: MutableState<String?>,
    writer: TogetherWriter,
    haptics: Haptics,
    onSaved: (String) -> Unit,
    options: List<TogetherTargetOption>,
    attemptedSingleBabyId: MutableState<String?>,
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
    recordGroupId: MutableState<String>,
    editedWhileUncertain: MutableState<Boolean>,
    onPendingDiscardProceed: MutableState<(() -> Unit)?>,
    onPendingDiscardCancel: MutableState<(() -> Unit)?>,
    onConfirmDiscard: MutableState<Boolean>,
    proceed: () -> Unit,
    cancel: () -> Unit,
    onSwitchSingle: Boolean,
) {
    // A refused request calls neither proceed nor cancel.
    if (locked || probingUncertain.value) return
    if (!attemptedCurrentIds.value) {
        if (dirty) {
            // A dirty form parks both actions and opens the discard dialog, which invokes exactly
            // one of them.
            onPendingDiscardProceed.value = proceed; onPendingDiscardCancel.value = cancel; onConfirmDiscard.value = true
        } else {
            proceed()
        }
        return
    }
    // Raised and the error cleared before launching, so the sheet locks and hides the old message
    // while the probe runs.
    probingUncertain.value = true
    shownError.value = null
    scope.launch {
        // Targets are read inside the coroutine, from the attempt state as it is when the
        // coroutine starts.
        val (attempted, dualAttempt) = currentAttemptTargets(
            targetOptions = options,
            attemptedSingleBabyId = attemptedSingleBabyId,
            firstEventId = firstEventId,
            secondEventId = secondEventId,
        )
        val outcome = try {
            writer.probeAttemptedEvents(attempted, dualAttempt)
        } finally {
            probingUncertain.value = false
        }
        when (outcome) {
            // For every outcome except confirmed-absent, cancel runs first, so a switch that was
            // waiting is abandoned.
            TogetherAttemptProbeOutcome.SessionEnded -> cancel()
            is TogetherAttemptProbeOutcome.AlreadySaved -> {
                cancel()
                haptics.confirm()
                // The writer's notice is preferred, with a fixed text when it is null.
                onSaved(outcome.confirmed.notice ?: "已保存，请刷新后核对记录")
            }
            is TogetherAttemptProbeOutcome.ReadbackFailed -> {
                cancel()
                shownError.value = outcome.message
            }
            TogetherAttemptProbeOutcome.ConfirmedAbsent -> {
                // Ids are rotated before prompting, so whichever dialog choice is made, a later
                // save starts with new ids.
                rotateIds(firstEventId, secondEventId, recordGroupId, attemptedCurrentIds, editedWhileUncertain, attemptedSingleBabyId)
                // dirty is the value captured when this was called. A switch always prompts here,
                // while a clean close proceeds directly.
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
 * The guard receives a wrapper that reads the State at call time, so it runs the latest guarded
 * action from composition.
 */
private fun updateActiveFormGuard(
    guard: TogetherActiveFormGuard,
    formKey: Any,
    busy: Boolean,
    dirty: Boolean,
    uncertain: Boolean,
    eventIds: List<String>,
    guardedAction: State<(() -> Unit, () -> Unit) -> Unit>,
) {
    guard.update(formKey, busy, dirty, uncertain, eventIds) { onProceed, onCancel ->
        guardedAction.value(onProceed, onCancel)
    }
}

/**
 * Validates the form, builds one or two drafts and launches the matching save coroutine. A
 * validation failure sets shownError and starts nothing.
 */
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
    onSaved: (String) -> Unit,
    attemptedCurrentIds: MutableState<Boolean>,
    attemptedSingleBabyId: MutableState<String?>,
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
    recordGroupId: MutableState<String>,
    shownError: MutableState<String?>,
    editedWhileUncertain: MutableState<Boolean>,
    sharedDiaperType: MutableState<String>,
) {
    // Silently ignored while saving, while probing, or with no baby selected.
    if (
        locked ||
        probingUncertain.value ||
        selected.isEmpty()
    ) return
    // One reference time for both drafts, so they are checked against the same instant.
    val nowUtc = Instant.now()
    try {
        // Code points count a surrogate pair as one character, and the limit applies to the
        // untrimmed text. At 121 code points require throws with this message, and
        // friendlyValidationMessage passes it through unchanged.
        require(note.value.codePointCount(0, note.value.length) <= 120) { "备注请控制在120字以内" }
        // A note that is blank after trimming is stored as no note.
        val cleanNote = note.value.trim().takeIf { it.isNotEmpty() }
        if (dualRecord) {
            // With separate times the first baby uses timeText and the second secondTimeText.
            // Otherwise both parse the same defaultTimeText.
            val firstTime = parseTogetherFormTime(
                text = if (useCustomTime.value) timeText.value else defaultTimeText.value,
                defaultInstant = pickedDay,
                now = nowUtc,
                zone = zone,
            )
            val secondTime = parseTogetherFormTime(
                text = if (useCustomTime.value) secondTimeText.value else defaultTimeText.value,
                defaultInstant = pickedDay,
                now = nowUtc,
                zone = zone,
            )
            // Both drafts are built before saving is raised, so an invalid second draft stops the
            // save before anything is launched for the first.
            val first = buildParticipantDraft(
                mode = mode,
                participant = options[0],
                timestamp = firstTime,
                notes = cleanNote,
                now = nowUtc,
                feed = if (separateForms.value) {
                    FeedingFormSpec(primaryFeedKind.value, primaryOz.value, primaryMl.value, primaryDuration.value)
                } else {
                    FeedingFormSpec(sharedFeedKind.value, sharedOz.value, sharedMl.value, sharedDuration.value)
                },
                diaper = if (separateForms.value) {
                    // A poop-only baby cannot log a pee change; it is stored as poop.
                    (if (options[0].state.diaperScope == "poop_only" && primaryDiaperType.value == "pee") "poop" else primaryDiaperType.value) to primaryDiaperExtras.value
                } else {
                    // dualDiaperType is already coerced to "poop" when any selected baby is
                    // poop-only.
                    dualDiaperType to extras.value
                },
            )
            val second = buildParticipantDraft(
                mode = mode,
                participant = options[1],
                timestamp = secondTime,
                notes = cleanNote,
                now = nowUtc,
                feed = if (separateForms.value) {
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
            // Raised before launch, so the sheet is busy at once and a second tap is ignored by
            // the locked check.
            saving.value = true
            scope.launch {
                saveDualRecord(
                    writer, haptics, onSaved, options, first, second, attemptedCurrentIds, editedWhileUncertain,
                    attemptedSingleBabyId, firstEventId, secondEventId, shownError, recordGroupId, saving,
                )
            }
        } else {
            // Not dual and not empty, with two options at most, means exactly one baby is
            // selected.
            val option = selected.single()
            // Decides whether the first or the second copy of the per-baby fields feeds this
            // single record.
            val firstParent = option.baby.id == options[0].baby.id
            // With separate times the baby's own field is used, otherwise the shared text.
            val firstTime = parseTogetherFormTime(
                text = if (useCustomTime.value) {
                    if (firstParent) timeText.value else secondTimeText.value
                } else {
                    defaultTimeText.value
                },
                defaultInstant = pickedDay,
                now = nowUtc,
                zone = zone,
            )
            val draft = buildParticipantDraft(
                mode = mode,
                participant = option,
                timestamp = firstTime,
                notes = cleanNote,
                now = nowUtc,
                feed = if (separateForms.value) {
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
            // The single-baby save goes through a different coroutine. It receives firstParent and
            // the one draft.
            saving.value = true
            scope.launch {
                togetherDualSaveCoroutine(
                    writer, haptics, onSaved, firstParent, option, draft, attemptedCurrentIds, editedWhileUncertain,
                    options, attemptedSingleBabyId, firstEventId, secondEventId, shownError, recordGroupId, saving,
                )
            }
        }
    } catch (error: Exception) {
        // Parsing and draft errors, including require failures, all end up as the shown message.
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
    onSaved: (String) -> Unit,
    options: List<TogetherTargetOption>,
    attemptedSingleBabyId: MutableState<String?>,
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
    recordGroupId: MutableState<String>,
    editedWhileUncertain: MutableState<Boolean>,
    onPendingDiscardProceed: MutableState<(() -> Unit)?>,
    onPendingDiscardCancel: MutableState<(() -> Unit)?>,
    onConfirmDiscard: MutableState<Boolean>
) = handleGuardedDualCloseOrSwitch(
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

// A row of selectable target chips, each with an avatar, a name, an optional reason and a check mark.
@Composable
private fun TogetherTargetSelectorRow(
    options: List<TogetherTargetOption>,
    mode: TogetherDualRecordMode,
    selectedIds: List<String>,
    allowMulti: Boolean,
    onSelect: (String) -> Unit,
) {
    // Each option becomes an equal-width chip. Its look comes from whether it is enabled and
    // whether it is selected.
    val colors = BabyLogTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("together-target-selector"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { option ->
            val childUid = option.baby.id
            // A non-null reason disables the chip and is shown under the name.
            val disabledReason = option.disabledReason(mode)
            val enabled = disabledReason == null
            // A disabled chip never appears selected, even if its id is in the selection.
            val selected = enabled && selectedIds.contains(childUid)
            // The only selected target cannot be toggled off.
            val canToggle = allowMulti && enabled && (!selected || selectedIds.size > 1)
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        when {
                            !enabled -> colors.disabledSurface
                            selected -> colors.controlSurface
                            else -> colors.cardSurface
                        }
                    )
                    .border(
                        width = if (selected) 1.5f.dp else 0.75f.dp,
                        color = when {
                            !enabled -> colors.hairline
                            selected -> colors.brandAccent
                            else -> colors.hairline
                        },
                        shape = RoundedCornerShape(14.dp),
                    )
                    .semantics {
                        this@semantics.selected = selected
                        // Accessibility reports the chip as disabled both when it is ineligible
                        // and while the sheet is busy.
                        if (!enabled || !allowMulti) disabled()
                    }
                    .clickable(
                        enabled = enabled && allowMulti,
                        role = Role.Checkbox
                    ) {
                        // The click is still accepted for the sole selected chip, but canToggle
                        // turns it into a no-op.
                        if (canToggle) onSelect(childUid)
                    }
                    .testTag("together-target-chip-$childUid")
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InitialAvatar(option.baby.name, size = 28.dp)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = option.baby.name,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = if (enabled) colors.brandAccent else colors.secondaryText,
                    )
                    disabledReason?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            color = colors.secondaryText,
                        )
                    }
                }
                // Only enabled chips show the check circle, which is filled and ticked when
                // selected.
                if (enabled) {
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(if (selected) colors.brandAccent else Color.Transparent)
                            .border(
                                width = 1.5f.dp,
                                color = if (selected) colors.brandAccent else colors.hairline,
                                shape = CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (selected) {
                            Icon(
                                imageVector = Icons.Rounded.Check,
                                modifier = Modifier.size(13.dp),
                                tint = colors.brandAccentForeground,
                                contentDescription = null,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Two-segment switch: false selects the first label and true the second, so callers pass their
 * "separate" flag and the second segment means separate.
 */
@Composable
private fun TogetherSegmentedToggle(
    firstLabel: String,
    firstTag: String,
    secondLabel: String,
    secondTag: String,
    selected: Boolean,
    enabled: Boolean,
    onSelectedChange: (Boolean) -> Unit,
) {
    val colors = BabyLogTheme.colors
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(colors.disabledSurface)
                .padding(3.dp)
                .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each entry: the value it selects, paired with its label and test tag.
        listOf(
            false to (firstLabel to firstTag),
            true to (secondLabel to secondTag),
        ).forEach { (value, labelTag) ->
            val (label, tag) = labelTag
            // Exactly one segment is selected at any time, because `selected` equals only one of
            // the two values.
            val selected = selected == value
            // Tapping the segment that is already selected does nothing, so `onSelectedChange`
            // fires only on a real change. Each segment takes half the width and is at least 44dp
            // tall.
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(CircleShape)
                        .background(if (selected) colors.cardSurface else Color.Transparent)
                        .selectable(
                            selected = selected,
                            enabled = enabled,
                            role = Role.RadioButton,
                            onClick = { if (!selected) onSelectedChange(value) },
                        )
                        .testTag(tag)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Weight and colour mark the selected segment alongside its background.
                Text(
                    label,
                    color = if (selected) colors.brandAccent else colors.secondaryText,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * A small avatar and bold name heading each per-baby block in separate mode.
 */
@Composable
private fun TogetherBabySubheader(label: String) {
    Row(
        modifier = Modifier.padding(top = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InitialAvatar(name = label, size = 26.dp)
        Text(
            label,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Time block: one shared time row, or one row per baby when both babies are selected and separate
 * times are on.
 */
@Composable
private fun TogetherTimeSection(
    options: List<TogetherTargetOption>,
    selectedOptions: List<TogetherTargetOption>,
    dualSelected: Boolean,
    separateTime: Boolean,
    onSeparateTimeChange: (Boolean) -> Unit,
    sharedTime: String,
    onSharedTimeChange: (String) -> Unit,
    firstTime: String,
    onFirstTimeChange: (String) -> Unit,
    secondTime: String,
    onSecondTimeChange: (String) -> Unit,
    zone: ZoneId,
    busy: Boolean,
) {
    FormSection(title = "发生时间") {
        // The same/separate toggle is offered only when both babies are selected.
        if (dualSelected) {
            TogetherSegmentedToggle(
                firstLabel = "相同时间",
                firstTag = "together-time-same",
                secondLabel = "分别设置",
                secondTag = "together-time-separate",
                selected = separateTime,
                enabled = !busy,
                onSelectedChange = onSeparateTimeChange,
            )
        }
        if (dualSelected && separateTime) {
            TogetherBabySubheader(options[0].baby.name)
            RecordTimeRow(
                label = "时间",
                value = firstTime,
                onValueChange = onFirstTimeChange,
                format = togetherEditTime,
                testTag = "record-start-${options[0].baby.id}",
                enabled = !busy,
                zone = zone,
            )
            HorizontalDivider(thickness = 0.75.dp, color = BabyLogTheme.colors.hairline)
            TogetherBabySubheader(options[1].baby.name)
            RecordTimeRow(
                label = "时间",
                value = secondTime,
                onValueChange = onSecondTimeChange,
                format = togetherEditTime,
                testTag = "record-start-${options[1].baby.id}",
                enabled = !busy,
                zone = zone,
            )
        } else {
            // A lone selection of the second baby edits that baby's own separate value.
            val singleSecond = !dualSelected &&
                selectedOptions.singleOrNull()?.baby?.id == options[1].baby.id
            // Example: with only the second baby selected and separate times still on from
            // earlier, the row shows and edits secondTime, matching what saveTogetherRecord
            // parses.
            val displayed =
                if (dualSelected || !separateTime) sharedTime
                else if (singleSecond) secondTime else firstTime
            val updateDisplayed: (String) -> Unit = { value: String ->
                if (dualSelected || !separateTime) onSharedTimeChange(value)
                else if (singleSecond) onSecondTimeChange(value)
                else onFirstTimeChange(value)
            }
            // The single layout uses an unsuffixed test tag; per-baby rows add the baby id.
            RecordTimeRow(
                label = "时间",
                value = displayed,
                onValueChange = updateDisplayed,
                format = togetherEditTime,
                testTag = "record-start",
                enabled = !busy,
                zone = zone,
            )
        }
    }
}

/**
 * Feeding block. It follows the same shared-or-per-baby selection as TogetherTimeSection, applied
 * to whole feeding specs.
 */
@Composable
private fun TogetherFeedingSection(
    options: List<TogetherTargetOption>,
    selectedOptions: List<TogetherTargetOption>,
    dualSelected: Boolean,
    separateContent: Boolean,
    onSeparateContentChange: (Boolean) -> Unit,
    sharedSpec: FeedingFormSpec,
    onSharedChange: (FeedingFormSpec) -> Unit,
    firstSpec: FeedingFormSpec,
    onFirstChange: (FeedingFormSpec) -> Unit,
    secondSpec: FeedingFormSpec,
    onSecondChange: (FeedingFormSpec) -> Unit,
    busy: Boolean,
) {
    FormSection(title = "喂奶详情") {
        if (dualSelected) {
            TogetherSegmentedToggle(
                firstLabel = "内容相同",
                firstTag = "together-content-same",
                secondLabel = "分别填写",
                secondTag = "together-content-separate",
                selected = separateContent,
                enabled = !busy,
                onSelectedChange = onSeparateContentChange,
            )
        }
        if (dualSelected && separateContent) {
            TogetherBabySubheader(options[0].baby.name)
            // The id suffix keeps the per-baby field tags distinct from each other.
            TogetherFeedingFields(firstSpec, onFirstChange, "-${options[0].baby.id}", busy)
            HorizontalDivider(thickness = 0.75.dp, color = BabyLogTheme.colors.hairline)
            TogetherBabySubheader(options[1].baby.name)
            TogetherFeedingFields(secondSpec, onSecondChange, "-${options[1].baby.id}", busy)
        } else {
            // A lone selection of the second baby edits that baby's own separate spec.
            val singleSecond = !dualSelected &&
                selectedOptions.singleOrNull()?.baby?.id == options[1].baby.id
            val displayed =
                if (dualSelected || !separateContent) sharedSpec
                else if (singleSecond) secondSpec else firstSpec
            val updateDisplayed: (FeedingFormSpec) -> Unit = { spec: FeedingFormSpec ->
                if (dualSelected || !separateContent) onSharedChange(spec)
                else if (singleSecond) onSecondChange(spec)
                else onFirstChange(spec)
            }
            // The spec and callback chosen above decide which stored copy this single set of
            // fields edits.
            TogetherFeedingFields(displayed, updateDisplayed, "", busy)
        }
    }
}

/**
 * Method chips, then the field for that method. Every change emits a copied spec with one field
 * replaced.
 */
@Composable
private fun TogetherFeedingFields(
    spec: FeedingFormSpec,
    onSpecChange: (FeedingFormSpec) -> Unit,
    idSuffix: String,
    busy: Boolean,
) {
    TogetherChoiceGroup(
        choices = togetherFeedingMethods,
        selected = spec.method,
        onSelect = { onSpecChange(spec.copy(method = it)) },
        tag = "together-feed-choice$idSuffix",
        enabled = !busy,
    )
    // A method outside the four keys shows no amount field at all.
    when (spec.method) {
        "direct" -> {
            // The 1440 limit and the whole-number rule match the range buildParticipantDraft
            // accepts for minutes.
            AmountField(
                value = spec.minutes,
                onValueChange = { onSpecChange(spec.copy(minutes = it)) },
                unit = "分钟",
                step = 1,
                category = CareCategory.FEED,
                tag = "record-duration$idSuffix",
                baseLabel = "亲喂时长（分钟）",
                maxValue = 1440,
                allowDecimal = false,
                presets = togetherDurationPresets,
                controlsEnabled = !busy,
            )
        }
        "water" -> {
            // Water keeps its amount and a separate preset value in the same spec.
            AmountField(
                value = spec.amount,
                onValueChange = { onSpecChange(spec.copy(amount = it)) },
                unit = "毫升",
                step = 5,
                category = CareCategory.WATER,
                tag = "record-water-ml$idSuffix",
                baseLabel = "喝水量（毫升）",
                maxValue = 2000,
                allowDecimal = false,
                required = true,
                presets = togetherVolumePresets,
                controlsEnabled = !busy,
            )
            // An empty preset is passed as null, which means no preset chosen.
            WaterAmountChoices(
                selected = spec.waterPreset.ifEmpty { null },
                onSelect = { onSpecChange(spec.copy(waterPreset = it)) },
                enabled = !busy,
                tagPrefix = "record-water-preset$idSuffix",
            )
        }
        "bottle", "formula" -> {
            // The 2000 limit matches the 1..2000 check applied to milk amounts when the draft is
            // built.
            AmountField(
                value = spec.amount,
                onValueChange = { onSpecChange(spec.copy(amount = it)) },
                unit = "毫升",
                step = 5,
                category = CareCategory.FEED,
                tag = "record-amount$idSuffix",
                baseLabel = if (spec.method == "formula") "奶量（毫升）" else "瓶喂量（毫升）",
                maxValue = 2000,
                allowDecimal = false,
                presets = togetherVolumePresets,
                controlsEnabled = !busy,
            )
        }
    }
}

/**
 * Diaper block. It applies the same shared-or-per-baby selection as the other sections, and also
 * passes poop-only scope and the mixed-scope hint.
 */
@Composable
private fun TogetherDiaperSection(
    options: List<TogetherTargetOption>,
    selectedOptions: List<TogetherTargetOption>,
    dualSelected: Boolean,
    separateContent: Boolean,
    onSeparateContentChange: (Boolean) -> Unit,
    anySelectedPoopOnly: Boolean,
    mixedPoopOnly: Boolean,
    sharedDiaper: String,
    sharedTags: JsonObject,
    onSharedDiaperChange: (String) -> Unit,
    onSharedTagsChange: (JsonObject) -> Unit,
    firstDiaper: String,
    firstTags: JsonObject,
    onFirstDiaperChange: (String) -> Unit,
    onFirstTagsChange: (JsonObject) -> Unit,
    secondDiaper: String,
    secondTags: JsonObject,
    onSecondDiaperChange: (String) -> Unit,
    onSecondTagsChange: (JsonObject) -> Unit,
    busy: Boolean,
) {
    FormSection(title = "尿布详情") {
        if (dualSelected) {
            TogetherSegmentedToggle(
                firstLabel = "内容相同",
                firstTag = "together-content-same",
                secondLabel = "分别填写",
                secondTag = "together-content-separate",
                selected = separateContent,
                enabled = !busy,
                onSelectedChange = onSeparateContentChange,
            )
        }
        if (dualSelected && separateContent) {
            TogetherBabySubheader(options[0].baby.name)
            TogetherDiaperFields(
                poopOnly = options[0].state.diaperScope == "poop_only",
                diaper = firstDiaper,
                tags = firstTags,
                onDiaperChange = onFirstDiaperChange,
                onTagsChange = onFirstTagsChange,
                idSuffix = "-${options[0].baby.id}",
                busy = busy,
            )
            HorizontalDivider(thickness = 0.75.dp, color = BabyLogTheme.colors.hairline)
            TogetherBabySubheader(options[1].baby.name)
            TogetherDiaperFields(
                poopOnly = options[1].state.diaperScope == "poop_only",
                diaper = secondDiaper,
                tags = secondTags,
                onDiaperChange = onSecondDiaperChange,
                onTagsChange = onSecondTagsChange,
                idSuffix = "-${options[1].baby.id}",
                busy = busy,
            )
        } else {
            // Null when both or neither baby is selected.
            val selectedTarget = selectedOptions.singleOrNull()
            // Only a single selected baby can be the second target.
            val secondTarget = !dualSelected && selectedTarget?.baby?.id == options[1].baby.id
            // The value, its tags and both callbacks all follow the same three-way choice, so
            // shown and edited copies always match.
            val diaper = if (dualSelected || !separateContent) {
                sharedDiaper
            } else if (secondTarget) {
                secondDiaper
            } else {
                firstDiaper
            }
            val tags = if (dualSelected || !separateContent) {
                sharedTags
            } else if (secondTarget) {
                secondTags
            } else {
                firstTags
            }
            val onDiaperChange: (String) -> Unit = { value ->
                if (dualSelected || !separateContent) {
                    onSharedDiaperChange(value)
                } else if (secondTarget) {
                    onSecondDiaperChange(value)
                } else {
                    onFirstDiaperChange(value)
                }
            }
            val onTagsChange: (JsonObject) -> Unit = { value ->
                if (dualSelected || !separateContent) {
                    onSharedTagsChange(value)
                } else if (secondTarget) {
                    onSecondTagsChange(value)
                } else {
                    onFirstTagsChange(value)
                }
            }
            // Together mode limits the choices if any selected baby is poop-only. A single baby
            // uses its own scope, and the hint appears only for a mixed pair.
            TogetherDiaperFields(
                poopOnly = if (dualSelected) anySelectedPoopOnly else selectedTarget?.state?.diaperScope == "poop_only",
                diaper = diaper,
                tags = tags,
                onDiaperChange = onDiaperChange,
                onTagsChange = onTagsChange,
                idSuffix = "",
                busy = busy,
                showPoopOnlyHint = dualSelected && mixedPoopOnly,
            )
        }
    }
}

/**
 * Diaper type chips, an optional scope hint, and detail chips for every type except pee. Detail
 * edits come back as a new tag object.
 */
@Composable
private fun TogetherDiaperFields(
    poopOnly: Boolean,
    diaper: String,
    tags: JsonObject,
    onDiaperChange: (String) -> Unit,
    onTagsChange: (JsonObject) -> Unit,
    idSuffix: String,
    busy: Boolean,
    showPoopOnlyHint: Boolean = false,
) {
    // 只记便便时仅提供便便相关的选项。
    TogetherChoiceGroup(
        choices = if (poopOnly) togetherPoopOnlyDiaperChoices else togetherAllDiaperChoices,
        selected = diaper,
        onSelect = onDiaperChange,
        tag = "together-diaper-choice$idSuffix",
        enabled = !busy,
    )
    // The mixed-pair hint takes precedence over the plain filtered notice.
    if (showPoopOnlyHint) {
        Text(
            text = "其中一位宝宝为「只记便便」，如需为另一位记录尿尿，请切换为「分别填写」。",
            modifier = Modifier.testTag("together-poop-only-hint"),
            style = MaterialTheme.typography.bodySmall,
            color = BabyLogTheme.colors.secondaryText,
        )
    } else if (poopOnly) {
        Text(
            text = "已按「只记便便」范围过滤可选项。",
            style = MaterialTheme.typography.bodySmall,
            color = BabyLogTheme.colors.secondaryText,
        )
    }
    // 尿尿不需要填写便便明细。
    if (diaper == "pee") return
    // Every diaper value except "pee" shows these detail rows.
    diaperOptions.forEach { (key, options) ->
        Text(
            text = when (key) {
                "texture" -> "性状（选填）"
                "color" -> "颜色（选填）"
                "consistency" -> "大便量（选填）"
                else -> "内容物（可多选）"
            },
            style = MaterialTheme.typography.labelMedium,
            color = BabyLogTheme.colors.secondaryText,
        )
        // "contents" holds an array of strings and the other keys hold one primitive. A JsonNull
        // or missing value reads as no selection.
        val selectedValues = when (key) {
            "contents" -> (tags[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet().orEmpty()
            else -> setOfNotNull((tags[key] as? JsonPrimitive)?.contentOrNull)
        }
        // Tapping a chip always builds a new object from a mutable copy of the current tags; the
        // input object is left as it is.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { (value, label) ->
                val selected = value in selectedValues
                FilterChip(
                    selected = selected,
                    onClick = {
                        val newTags = if (key == "contents") {
                            // 内容物可多选：已选则移除，未选则加入。
                            val next = if (value in selectedValues) selectedValues - value else selectedValues + value
                            // Example: with contents [a] selected, tapping b stores [a, b] and
                            // tapping a stores [].
                            tags.toMutableMap().also { it[key] = JsonArray(next.map(::JsonPrimitive)) }
                        } else {
                            // 单选字段：再次点击已选项即清空。
                            val next: JsonElement = if (selected) JsonNull else JsonPrimitive(value)
                            // Clearing stores JsonNull rather than removing the key.
                            // buildParticipantDraft drops JsonNull values before saving.
                            tags.toMutableMap().also { it[key] = next }
                        }
                        onTagsChange(JsonObject(newTags))
                    },
                    label = { Text(label) },
                    enabled = !busy,
                )
            }
        }
    }
}

/**
 * Radio-style choice grid that reports the tapped key. Tapping the selected key reports it again.
 */
@Composable
private fun TogetherChoiceGroup(
    choices: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    tag: String,
    enabled: Boolean,
) {
    val colors = BabyLogTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // At font scale 1.3 and above, four feeding choices become two rows of two.
    val fontScale = LocalDensity.current.fontScale
    // Large font scales fall back to two options per row.
    val columns = if (fontScale >= 1.3f) 2 else choices.size.coerceAtLeast(1)
    // Below font scale 1.3 all choices share one row. coerceAtLeast(1) keeps chunked from getting
    // zero on an empty list, which would throw.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Every box has weight 1f, so a short last row stretches: three choices at two columns give
        // rows of two and one, and the single item fills the width.
        choices.chunked(columns).forEach { rowItems ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // With IntrinsicSize.Min on the row, fillMaxHeight makes every box in a row as
                // tall as the tallest label.
                rowItems.forEach { (key, label) ->
                    val selected = key == selected
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 48.dp)
                            .clip(shape)
                            .background(if (selected) colors.controlSurface else colors.cardSurface)
                            .border(
                                width = if (selected) 1.5.dp else 0.75.dp,
                                color = if (selected) colors.brandAccent else colors.hairline,
                                shape = shape,
                            )
                            .selectable(
                                selected = selected,
                                onClick = { onSelect(key) },
                                role = Role.RadioButton,
                                enabled = enabled,
                            )
                            .testTag("$tag-$key")
                            .padding(horizontal = 6.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Label colour reflects whether the group is enabled, not which box is
                        // selected.
                        Text(
                            text = label,
                            color = if (enabled) colors.brandAccent else colors.secondaryText,
                            style = MaterialTheme.typography.titleSmall,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Parses form time text into an instant and keeps it from lying more than five minutes in the
 * future.
 */
private fun parseTogetherFormTime(
    text: String,
    defaultInstant: Instant,
    now: Instant,
    zone: ZoneId,
): Instant {
    // runCatching catches anything thrown. Only an IllegalArgumentException whose message mentions
    // daylight saving keeps its own text; every other failure becomes a generic date and time
    // message.
    val parsed = runCatching { parseRecordLocalTime(text, defaultInstant, zone) }
        .getOrElse { error ->
            if ((error as? IllegalArgumentException)?.message?.contains("夏令时") == true) {
                throw error
            }
            throw IllegalArgumentException("请检查记录日期和时间")
        }
    // Example: with now at 10:00:00, a parsed 10:05:00 passes because it is not after now plus 300
    // seconds, while 10:06 fails.
    if (parsed.isAfter(now.plusSeconds(300L))) {
        throw IllegalArgumentException("记录时间不能晚于现在5分钟")
    }
    return parsed
}

/**
 * Turns one baby's form values into a CoreEventDraft for the mode, throwing
 * IllegalArgumentException with a user-facing message on bad input.
 */
private fun buildParticipantDraft(
    mode: TogetherDualRecordMode,
    participant: TogetherTargetOption,
    timestamp: Instant,
    notes: String?,
    now: Instant,
    feed: FeedingFormSpec,
    diaper: Pair<String, JsonObject>,
): CoreEventDraft {
    val existing = buildJsonObject { }
    val draft = when (mode) {
        TogetherDualRecordMode.FEEDING -> when (feed.method) {
            "bottle", "formula" -> {
                // Blank input fails here with a fill-in message, before the range check.
                require(feed.amount.isNotBlank()) { "请填写奶量" }
                // " 60 " trims to 60. "0", "2001" and "6.5" all become null and throw the range
                // message.
                val amount = feed.amount.trim().toIntOrNull()?.takeIf { it in 1..2000 }
                    ?: throw IllegalArgumentException("奶量请填写1到2000之间的正整数")
                // Formula keeps "formula" as its kind, and bottle is recorded as "breast" with an
                // amount.
                val patch = milkPatch(
                    existing,
                    if (feed.method == "formula") "formula" else "breast",
                    amount.toString(),
                    "",
                    null,
                    now,
                )
                CoreEventDraft(
                    type = "feeding",
                    timestamp = timestamp,
                    data = mergeCloudJson(existing, patch),
                    notes = notes,
                )
            }
            "direct" -> {
                require(feed.minutes.isNotBlank()) { "请填写亲喂时长" }
                // The same parse and range rule as amounts, with 1..1440 minutes.
                val minutes = feed.minutes.trim().toIntOrNull()?.takeIf { it in 1..1440 }
                    ?: throw IllegalArgumentException("亲喂时长请填写1到1440之间的正整数")
                // Direct feeding is a "breast" patch with an empty amount and the minutes filled
                // in.
                val patch = milkPatch(existing, "breast", "", minutes.toString(), null, now)
                CoreEventDraft(
                    type = "feeding",
                    timestamp = timestamp,
                    data = mergeCloudJson(existing, patch),
                    notes = notes,
                )
            }
            "water" -> {
                // The raw amount text and the preset go to additionalRecordPatch without local
                // checks.
                val patch = additionalRecordPatch(
                    "water",
                    existing,
                    feed.amount,
                    "",
                    "",
                    "",
                    emptyList(),
                    feed.waterPreset,
                )
                // Map plus lets these three keys override any keys of the same name from the
                // merged patch.
                val payload = JsonObject(
                    mergeCloudJson(existing, patch) + mapOf(
                        "feed_type" to JsonPrimitive("water"),
                        "feeding_kind" to JsonPrimitive("water"),
                        "date_known" to JsonPrimitive(true),
                    ),
                )
                CoreEventDraft(
                    type = "feeding",
                    timestamp = timestamp,
                    data = payload,
                    notes = notes,
                )
            }
            else -> throw IllegalArgumentException("请选择喂养类型")
        }
        TogetherDualRecordMode.DIAPER -> {
            val (type, body) = diaper
            // A second check after the UI coercion, so a poop-only baby's pee draft is rejected
            // even if one gets here.
            if (participant.state.diaperScope == "poop_only" && type == "pee") {
                throw IllegalArgumentException("该宝宝已设为只记便便，不能记录纯尿湿")
            }
            // A pee payload carries only diaper_type, so any detail tags are dropped. Other types
            // keep their non-null tags, and diaper_type is put last, so it wins over any tag of
            // that name.
            val payload = when (type) {
                "pee" -> JsonObject(mapOf("diaper_type" to JsonPrimitive("pee")))
                else -> JsonObject(body.filterValues { it != JsonNull }.toMutableMap().apply {
                    put("diaper_type", JsonPrimitive(type))
                }.toMap())
            }
            CoreEventDraft(
                type = "diaper",
                timestamp = timestamp,
                data = payload,
                notes = notes,
            )
        }
    }
    // Builds the event only to run its checks; the draft itself is what gets returned.
    draft.event(participant.baby.id, "00000000-0000-0000-0000-000000000002", now)
    // The draft is returned only if the event call above did not throw.
    return draft
}

/**
 * Maps a caught exception to the text shown in the sheet.
 */
private fun friendlyValidationMessage(error: Exception): String {
    // Kotlin's default message for a require with no message begins with "Failed requirement", and
    // that is replaced with a fixed hint about content and time.
    if (error is IllegalArgumentException && error.message?.startsWith("Failed requirement") == true) {
        return "请检查填写内容，记录时间不能晚于现在5分钟"
    }
    // A null or blank message falls back to a generic prompt to check the form.
    return error.message?.takeIf { it.isNotBlank() } ?: "请检查填写内容"
}

/**
 * Example: bottle with amount " 90 " gives the bottle label followed by "90 mL". A blank amount
 * gives the bare label, and the water preset never appears.
 */
private fun feedingSpecLabel(spec: FeedingFormSpec): String = when (spec.method) {
    "bottle" -> spec.amount.trim().takeIf { it.isNotEmpty() }?.let { "母乳瓶喂 $it mL" } ?: "母乳瓶喂"
    "direct" -> spec.minutes.trim().takeIf { it.isNotEmpty() }?.let { "亲喂 $it 分钟" } ?: "亲喂"
    "formula" -> spec.amount.trim().takeIf { it.isNotEmpty() }?.let { "配方奶 $it mL" } ?: "配方奶"
    "water" -> spec.amount.trim().takeIf { it.isNotEmpty() }?.let { "喝水 $it mL" } ?: "喝水"
    else -> "喂养"
}

/**
 * Unknown types get the generic diaper-change label.
 */
private fun diaperTypeLabel(type: String): String = when (type) {
    "pee" -> "尿尿"
    "poop" -> "便便"
    "both" -> "都有"
    else -> "换尿布"
}

/**
 * Summary line for the card. It names content, baby and time for one baby, or both babies with a
 * same/separate time note.
 */
private fun buildTogetherDualSummary(
    mode: TogetherDualRecordMode,
    options: List<TogetherTargetOption>,
    selectedOptions: List<TogetherTargetOption>,
    dualSelected: Boolean,
    separateTime: Boolean,
    sharedTime: String,
    firstTime: String,
    secondTime: String,
    separateContent: Boolean,
    sharedFeed: FeedingFormSpec,
    firstFeed: FeedingFormSpec,
    secondFeed: FeedingFormSpec,
    sharedDiaper: String,
    firstDiaper: String,
    secondDiaper: String,
    today: LocalDate,
): String {
    // With nothing selected, the summary is just the mode title.
    if (selectedOptions.isEmpty()) return mode.title
    if (!dualSelected) {
        val one = selectedOptions.single()
        val isSecond = one.baby.id == options[1].baby.id
        val content = when (mode) {
            // A single baby reads its own copy only when separate content is on, matching what the
            // save uses.
            TogetherDualRecordMode.FEEDING -> feedingSpecLabel(if (separateContent) (if (isSecond) secondFeed else firstFeed) else sharedFeed)
            TogetherDualRecordMode.DIAPER -> diaperTypeLabel(if (separateContent) (if (isSecond) secondDiaper else firstDiaper) else sharedDiaper)
        }
        // The time follows the same rule: the baby's own field only when separate times are on.
        val time = if (separateTime) (if (isSecond) secondTime else firstTime) else sharedTime
        return "$content · ${one.baby.name} · ${friendlyRecordTime(time, togetherEditTime, today)}"
    }
    val babyScope = "${options[0].baby.name}、${options[1].baby.name}"
    val timeScope = if (separateTime) "分别设置时间" else "相同时间"
    if (!separateContent) {
        val content = when (mode) {
            TogetherDualRecordMode.FEEDING -> feedingSpecLabel(sharedFeed)
            TogetherDualRecordMode.DIAPER -> diaperTypeLabel(sharedDiaper)
        }
        // Example: with shared formula of 60 and babies named A and B, this gives formula 60 mL,
        // then "A、B", then the same-time label, joined by " · ".
        return "$content · $babyScope · $timeScope"
    }
    val firstText = when (mode) {
        TogetherDualRecordMode.FEEDING -> feedingSpecLabel(firstFeed)
        TogetherDualRecordMode.DIAPER -> diaperTypeLabel(firstDiaper)
    }
    val secondText = when (mode) {
        TogetherDualRecordMode.FEEDING -> feedingSpecLabel(secondFeed)
        TogetherDualRecordMode.DIAPER -> diaperTypeLabel(secondDiaper)
    }
    // With separate content each baby gets its own label, first option first, followed by the time
    // scope.
    return "${options[0].baby.name} $firstText、${options[1].baby.name} $secondText · $timeScope"
}

/**
 * Label for a record kind key, with a generic label for any unknown key.
 */
fun togetherRecordKindLabel(kind: String): String = when (kind) {
    "feeding" -> "喂奶"
    "diaper" -> "换尿布"
    "temperature" -> "体温"
    "medication" -> "补剂 & 药品"
    "vaccine" -> "疫苗接种"
    "milestone" -> "里程碑"
    "measurement" -> "身体测量"
    "sleep" -> "睡眠"
    "solid" -> "辅食"
    "water" -> "喝水"
    "symptom" -> "症状观察"
    "jaundice" -> "黄疸"
    "custom" -> "自定义记录"
    else -> "记录"
}

// 多宝宝：选择记录所属宝宝的弹窗。
@Composable
fun TogetherBabyTargetSheet(
    recordKind: String,
    eligibleBabies: List<CloudBaby>,
    onSelectBaby: (CloudBaby) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully instead of stopping half way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val colors = BabyLogTheme.colors
    // Uses the device's current date and zone for age text, unlike the dual sheet's captured zone.
    val today = LocalDate.now()
    val kindLabel = togetherRecordKindLabel(recordKind)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = BabyLogSpacing.page)
                .padding(bottom = 24.dp)
                .testTag("together-baby-target-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("选择宝宝", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    text = "选择要记录${kindLabel}的宝宝",
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            SettingsGroup {
                eligibleBabies.forEachIndexed { index, baby ->
                    TogetherActionRow(
                        title = baby.name,
                        subtitle = runCatching { babyAgeText(parseCloudBirthDate(baby.birthDate), today) }.getOrNull(),
                        onClick = { onSelectBaby(baby) },
                        testTag = "together-baby-target-${baby.id}",
                    )
                    // Dividers go only between rows, never after the last one.
                    if (index < eligibleBabies.lastIndex) {
                        TogetherRowDivider()
                    }
                }
            }
        }
    }
}

/**
 * Each accessor below reads or writes one MutableState's value and does nothing else.
 * handleGuardedCloseOrSwitch touches all of its state through these named helpers.
 */
private fun readCloudEvent(state: MutableState<CloudEvent?>): CloudEvent? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Unlike its neighbours this writer is public, so code outside this file can set a Boolean state
 * through it.
 */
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

private fun readPendingDiscardProceed(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

private fun readPendingDiscardCancel(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

private fun setServerError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setOverrideCreateId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setLastSubmittedId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setAttemptedEventId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setAttemptedDraftSignature(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setUncertainUpdateDraft(state: MutableState<CoreEventDraft?>, value: CoreEventDraft?) {
    state.value = value
}

private fun setPendingDiscardProceed(state: MutableState<(() -> Unit)?>, value: () -> Unit) {
    state.value = value
}

private fun setPendingDiscardCancel(state: MutableState<(() -> Unit)?>, value: () -> Unit) {
    state.value = value
}

/** One tappable row of a together sheet's list. */
@Composable
private fun TogetherActionRow(title: String, subtitle: String?, onClick: () -> Unit, testTag: String) {
    // Rows draw no divider of their own; callers place TogetherRowDivider between them.
    SettingsRow(title, Modifier.testTag(testTag), onClick, subtitle = subtitle, showDivider = false)
}

@Composable
private fun TogetherRowDivider() {
    // Indented 16dp from the start so the line sits inside the group's edge.
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.75.dp, color = BabyLogTheme.colors.hairline)
}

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
internal fun handleGuardedCloseOrSwitch(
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
    onSaved: (String) -> Unit,
    overrideCreateId: MutableState<String?>,
    lastSubmittedId: MutableState<String?>,
    attemptedDraftSignature: MutableState<String?>,
    childDirty: MutableState<Boolean>,
    pendingDiscardProceed: MutableState<(() -> Unit)?>,
    pendingDiscardCancel: MutableState<(() -> Unit)?>,
    externalDiscardVisible: MutableState<Boolean>,
    onProceed: () -> Unit,
    onCancel: () -> Unit,
    alwaysPromptDiscardAfterAbsent: Boolean = false,
) {
    if (busy) return // busy — close and switch stay disabled
    // A non-null attempted id means a create's outcome is still uncertain.
    val createUncertain = readAttemptedEventId(attemptedEventId)
    // A non-null draft means an update's outcome is still uncertain.
    val updateUncertain = readDraft(uncertainUpdateDraft)
    when {
        // A create is probed only when no event is being edited. With an edit in progress, the
        // update branch or the dirty check handles the close.
        createUncertain != null && editing == null -> {
            setProbingUncertain(probingUncertain, true)
            setServerError(serverError, null)
            scope.launch {
                val outcome = try {
                    // A single-baby create is probed as one (baby id, event id) pair with the dual
                    // flag false.
                    writer.probeAttemptedEvents(listOf(baby.id to createUncertain), false)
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
                        // The uncertain create is confirmed absent, so a later save must
                        // start with a fresh correlation id instead of reusing the uncertain
                        // one. With unsaved child work, leaving waits behind an explicit
                        // discard prompt; either choice keeps the fresh id.
                        setOverrideCreateId(overrideCreateId, UUID.randomUUID().toString())
                        // The last submitted id is set to the same fresh id, so both states agree
                        // on what the next create uses.
                        setLastSubmittedId(lastSubmittedId, readOverrideCreateId(overrideCreateId))
                        // Clearing the attempt and its signature means the next close skips
                        // probing.
                        setAttemptedEventId(attemptedEventId, null)
                        setAttemptedDraftSignature(attemptedDraftSignature, null)
                        // A clean form with no forced prompt leaves at once; otherwise both
                        // actions wait on the external discard dialog.
                        if (!isChildDirty(childDirty) && !alwaysPromptDiscardAfterAbsent) {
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
        // Runs only with an uncertain update draft and an event being edited; the writer compares
        // the draft with that event.
        updateUncertain != null && editing != null -> {
            setProbingUncertain(probingUncertain, true)
            setServerError(serverError, null)
            scope.launch {
                val outcome = try {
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
                        // An unresolved conflict draft also forces the discard prompt.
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
        // Also reached when an attempted id exists while an event is being edited without an
        // uncertain update draft, in which case no probe runs.
        !isChildDirty(childDirty) && !hasConflictDraft -> onProceed()
        else -> {
            // The caller's dialog decides between the parked proceed and cancel actions.
            setPendingDiscardProceed(pendingDiscardProceed, onProceed)
            setPendingDiscardCancel(pendingDiscardCancel, onCancel)
            setExternalDiscardVisible(externalDiscardVisible, true)
        }
    }
}


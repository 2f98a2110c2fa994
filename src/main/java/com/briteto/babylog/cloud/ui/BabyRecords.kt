/*
 * Shows one baby's records tab and the overlays that open over it, all driven by one set of
 * Compose states. An editor launch is stored as a record kind plus optional prefill values and the
 * raw JSON of an opened event. BabyRecords renders the editor whenever the kind is non-null, and
 * BabyRecordEditor picks the editor family from that kind. The top-level helpers open or clear an
 * editor by writing those states, and every launch moves a nonce forward. Saves, deletes and
 * finished timers report back through snackbars launched in the caller's coroutine scope.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.growth.recordSeed
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.growthRecordTypes
import com.briteto.babylog.cloud.model.healthRecordTypes
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.offline.OfflineOperationState
import com.briteto.babylog.cloud.records.AdditionalCloudRecordEditor
import com.briteto.babylog.cloud.records.CoreCloudRecordEditor
import com.briteto.babylog.cloud.records.GrowthCloudRecordEditor
import com.briteto.babylog.cloud.records.HealthCloudRecordEditor
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.cloud.records.editorKind
import com.briteto.babylog.cloud.supplements.SupplementWorkspace
import com.briteto.babylog.ui.rememberHaptics
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * One baby's records under the Home, Timeline and Insights tabs, with the editor, review, delete,
 * nursing-timer and meal-symptom overlays they share. The overlay state is saveable, so an open
 * editor survives recreation; it is keyed by the caller on the sign-in and the baby.
 */
@Composable
internal fun BabyRecords(
    model: CloudViewModel,
    cloud: CloudState,
    workState: CloudWorkUiState,
    selected: CloudBaby,
    initialTab: AppTab,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    onOpenBabySheet: () -> Unit,
    onShowTimeline: () -> Unit,
    onOpenProfile: () -> Unit,
    recordTabState: SaveableStateHolder,
    onOverlayChange: (Boolean) -> Unit,
) {
    // A non-null editorType is what shows the editor. The states from here to editorLaunchNonce
    // together describe one launch: the kind, the opened event as raw JSON, and the prefill values
    // the editor starts from.
    val editorType = rememberSaveable { mutableStateOf<String?>(null) }
    val openedRaw = rememberSaveable { mutableStateOf<String?>(null) }
    val initialEditorData = rememberSaveable { mutableStateOf<String?>(null) }
    val initialEditorTime = rememberSaveable { mutableStateOf<String?>(null) }
    val initialEditorNotes = rememberSaveable { mutableStateOf<String?>(null) }
    val initialSymptomType = rememberSaveable { mutableStateOf<String?>(null) }
    val initialMealLink = rememberSaveable { mutableStateOf<String?>(null) }
    val initialMilkMethodKey = rememberSaveable { mutableStateOf<String?>(null) }
    val prefillRecentBottleAmount = rememberSaveable { mutableStateOf(false) }
    val initialDiaperType = rememberSaveable { mutableStateOf<String?>(null) }
    val wakeUp = rememberSaveable { mutableStateOf(false) }
    // closeEditor and babyRecordsEdit both increment this nonce. BabyRecordEditor keys its busy
    // flag on it, so each launch starts not busy, even when the same kind is opened again.
    val editorLaunchNonce = rememberSaveable { mutableStateOf(0L) }
    // reviewing and deleting hold whole CloudEvent objects in plain remember, not
    // rememberSaveable, so these two dialogs are not restored after recreation, unlike the editor.
    val reviewing = remember { mutableStateOf<CloudEvent?>(null) }
    val deleting = remember { mutableStateOf<CloudEvent?>(null) }
    val timerSheet = rememberSaveable { mutableStateOf(false) }
    val choosingFoodSymptom = rememberSaveable { mutableStateOf(false) }
    // Holds the event id of the timer that raised the long-session dialog; the dialog below checks
    // this id again before it saves.
    val confirmingLongTimerId = rememberSaveable { mutableStateOf<String?>(null) }
    // The meal picked in the food-symptom dialog before it is confirmed; dismissing the dialog
    // clears it.
    val pendingMealLink = rememberSaveable { mutableStateOf<String?>(null) }
    val supplementOpen = rememberSaveable { mutableStateOf(false) }
    val vaccineOpen = rememberSaveable { mutableStateOf(false) }
    // Pairs a record type with a counter that goes up on every save. Saving the same type twice
    // still yields a new value, so anything keyed on it sees a change each time.
    val flash = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val timer by model.timer.collectAsStateWithLifecycle()
    val finishingTimerId by model.finishingTimerId.collectAsStateWithLifecycle()
    // Kept as a State rather than a delegated value, so the handler below can be given the State
    // itself while the effect is keyed on its current value.
    val widgetCommand = model.widgetCommand.collectAsStateWithLifecycle()
    // The safe cast yields null when the application object is not a BabyLogApplication.
    val recordTelemetryApp = LocalContext.current.applicationContext as? BabyLogApplication
    val haptics = rememberHaptics()
    // Built from the same twelve states, in the same order, that closeEditor takes.
    val closeEditorAction = CloseEditorAction(
        editorType, openedRaw, initialEditorData, initialEditorTime, initialEditorNotes, initialSymptomType,
        initialMealLink, initialMilkMethodKey, prefillRecentBottleAmount, initialDiaperType, wakeUp, editorLaunchNonce,
    )
    // Built from the same states as babyRecordsEdit, with the event supplied when it is called.
    val edit = EditRecordReference(
        model, initialEditorData, initialEditorTime, initialEditorNotes, initialMilkMethodKey,
        prefillRecentBottleAmount, initialDiaperType, wakeUp, openedRaw, editorLaunchNonce, editorType,
    )
    // A finished feeding offers to open what was saved.
    val finishTimer: () -> Unit = {
        model.finishNursingTimer { eventId, minutes ->
            flash.value = "feeding" to ((flash.value?.second ?: 0) + 1)
            // Showing a snackbar suspends, so it is launched in the caller's scope rather than run
            // inside the timer callback.
            scope.launch {
                babyRecordsFinishTimerSnackbar(
                    snackbar, "已记录亲喂 ${durationText(minutes)}", model, eventId, initialEditorData, initialEditorTime,
                    initialEditorNotes, initialMilkMethodKey, prefillRecentBottleAmount, initialDiaperType, wakeUp,
                    openedRaw, editorLaunchNonce, editorType,
                )
            }
        }
    }
    // add closes any open editor first, so prefill values left from an earlier launch cannot reach
    // the new record.
    val actions = RecordActions(
        add = { type ->
            closeEditorAction()
            model.clearError()
            editorType.value = type
        },
        edit = edit,
        delete = { deleting.value = it },
        // A session of three hours or more asks before it is saved.
        finishTimer = {
            val running = timer
            if (running != null && nursingLongSessionMinutes(running, Instant.now()) != null) {
                // Only the id is stored. For example, a timer that has run for three hours ten
                // minutes gets a non-null result, so the confirmation dialog further down appears
                // and nothing is saved yet.
                confirmingLongTimerId.value = running.eventId
            } else {
                // This calls the local finishTimer lambda, not the action of the same name, so
                // there is no recursion.
                finishTimer()
            }
        },
        switchBaby = onOpenBabySheet,
        showTimeline = onShowTimeline,
        startNursing = {
            if (timer == null) model.setTimer(Instant.now().let { NursingTimerState(startedAt = it, runningSince = it) })
            timerSheet.value = true
        },
        openTimer = { timerSheet.value = true },
        wakeNow = { ongoing ->
            model.save(sleepWakeDraft(ongoing, Instant.now()), ongoing.id, ongoing, null) {
                haptics.confirm()
                scope.launch {
                    showWakeUndoSnackbar(
                        snackbar, model, ongoing, initialEditorData, initialEditorTime, initialEditorNotes,
                        initialMilkMethodKey, prefillRecentBottleAmount, initialDiaperType, wakeUp, openedRaw,
                        editorLaunchNonce, editorType,
                    )
                }
            }
        },
        chooseWake = BabyRecordsEditWakeRef(
            model, initialEditorData, initialEditorTime, initialEditorNotes, initialMilkMethodKey,
            prefillRecentBottleAmount, initialDiaperType, wakeUp, openedRaw, editorLaunchNonce, editorType,
        ),
        notify = OngoingSleepNotice(scope, snackbar),
        copyOnDay = BabyRecordsCopyRef(
            cloud, editorType, openedRaw, initialEditorData, initialEditorTime, initialEditorNotes, initialSymptomType,
            initialMealLink, initialMilkMethodKey, prefillRecentBottleAmount, initialDiaperType, wakeUp, editorLaunchNonce,
        ),
        review = { reviewing.value = it },
        openSupplements = { supplementOpen.value = true },
        openVaccines = { vaccineOpen.value = true },
        addSupplementPlan = { supplementOpen.value = true },
    )
    // The effect restarts when the tab or any overlay state changes. It is not keyed on flash or
    // pendingMealLink.
    LaunchedEffect(
        initialTab, supplementOpen.value, vaccineOpen.value, editorType.value, reviewing.value, deleting.value,
        timerSheet.value, choosingFoodSymptom.value, confirmingLongTimerId.value,
    ) {
        babyRecordsOverlayEffect(
            onOverlayChange, recordTelemetryApp, initialTab, supplementOpen, vaccineOpen, editorType, reviewing,
            deleting, timerSheet, choosingFoodSymptom, confirmingLongTimerId, model,
        )
    }
    // Keyed on the command's value, so each new command runs the handler once. The handler also
    // gets every overlay and editor state, so it can open or close any of them.
    LaunchedEffect(widgetCommand.value) {
        handleBabyRecordsWidgetCommand(
            selected, actions, model, widgetCommand, supplementOpen, vaccineOpen, reviewing, deleting, timerSheet,
            confirmingLongTimerId, choosingFoodSymptom, editorType, openedRaw, initialEditorData, initialEditorTime,
            initialEditorNotes, initialSymptomType, initialMealLink, initialMilkMethodKey, prefillRecentBottleAmount,
            initialDiaperType, wakeUp, editorLaunchNonce,
        )
    }
    // The supplement and vaccine pages replace the tab while they are open.
    if (supplementOpen.value) {
        // onTemporary opens a medication editor through add, which closes any other editor first.
        SupplementWorkspace(model, onTemporary = { actions.add("medication") }, onClose = { closeSupplements(model, supplementOpen) })
        // The early return also skips the tab content and every overlay below, including the
        // editor, while this page is open.
        return
    }
    if (vaccineOpen.value) {
        // The plan callback calls closeEditorAction before it seeds the data, because closing sets
        // initialEditorData back to null.
        VaccinePlansWorkspace(
            model, cloud, selected, { actions.add("vaccine") },
            { plan -> closeEditorAction(); initialEditorData.value = plan.recordSeed().toString(); editorType.value = "vaccine" },
            edit, snackbar, scope,
        ) { vaccineOpen.value = false }
        // Same early return as the supplement page.
        return
    }
    // The key joins the baby id and the tab name, so each baby and tab pair keeps its own saved
    // state.
    recordTabState.SaveableStateProvider("${selected.id}-${initialTab.name}") {
        BabyRecordsTabContent(
            true, editorType, reviewing, deleting, timerSheet, choosingFoodSymptom, confirmingLongTimerId, initialTab,
            model, cloud, workState, selected, actions, initialEditorData, initialEditorTime, initialEditorNotes,
            initialMilkMethodKey, prefillRecentBottleAmount, initialDiaperType, wakeUp, openedRaw, editorLaunchNonce,
            initialSymptomType, initialMealLink, onOpenProfile, pendingMealLink, flash, snackbar, scope,
        )
    }
    // The opened event is parsed again from its raw JSON on each composition. If parsing fails,
    // original is null and the editor behaves as if the record were new.
    editorType.value?.let { type ->
        val original = openedRaw.value?.let { raw -> runCatching { CloudEvent(Json.parseToJsonElement(raw).jsonObject) }.getOrNull() }
        // Deleting from inside the editor closes the editor before the delete confirmation opens,
        // so the two never show together.
        BabyRecordEditor(
            type, original, model, cloud, workState, selected, timer, initialEditorData.value, initialEditorTime.value,
            initialEditorNotes.value, initialSymptomType.value, initialMilkMethodKey.value, prefillRecentBottleAmount.value,
            initialDiaperType.value, wakeUp.value, editorLaunchNonce.value,
            onDismiss = closeEditorAction,
            onDelete = { event -> closeEditorAction(); deleting.value = event },
        ) { draft, id, usedTimer ->
            model.save(draft, id, original, usedTimer) {
                // This runs only in the save-success callback, so a failed save leaves the editor
                // open with its input.
                closeEditorAction()
                flash.value = draft.type to ((flash.value?.second ?: 0) + 1)
                // The cloud state is read once, so both checks below look at the same list of
                // pending operations. The first is true when an operation for this id is in any
                // state other than QUEUED. The second is true when any pending operation for this
                // id exists.
                val state = model.cloud.value
                scope.launch {
                    babyRecordsSavedSnackbar(
                        snackbar, state.pendingOperations.any { it.eventId == id && it.state != OfflineOperationState.QUEUED },
                        state.pendingOperations.any { it.eventId == id },
                        model, id, initialEditorData, initialEditorTime, initialEditorNotes, initialMilkMethodKey,
                        prefillRecentBottleAmount, initialDiaperType, wakeUp, openedRaw, editorLaunchNonce, editorType,
                    )
                }
            }
        }
    }
    // The dialog's edit action clears reviewing before it opens the editor, so the dialog closes
    // as the editor appears.
    reviewing.value?.let { event ->
        RecordAuditDialog(model, selected, event, onDismiss = { reviewing.value = null }) {
            reviewing.value = null
            edit(event)
        }
    }
    // Confirming clears deleting before it calls delete, so the dialog closes at once. The undo
    // snackbar shows only after the delete callback runs.
    deleting.value?.let { event ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("删除这条记录？") },
            text = { Text("删除后可以在提示中撤销。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting.value = null
                        model.delete(event) { scope.launch { babyRecordsDeletedSnackbar(snackbar, model, event.id, scope) } }
                    },
                    modifier = Modifier.testTag("cloud-confirm-delete"),
                ) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("取消") } },
        )
    }
    // The sheet is drawn only while a timer exists.
    if (timerSheet.value) {
        // If the flag is set but no timer is running, the effect clears the flag instead of
        // leaving an empty sheet pending.
        timer?.let { running ->
            NursingTimerSheet(
                timer = running,
                babyName = selected.name,
                running = cloud.canWrite,
                finishing = finishingTimerId != null,
                onChange = model::setTimer,
                onFinish = { timerSheet.value = false; actions.finishTimer() },
                onDismiss = { timerSheet.value = false },
                onAdjustStart = { expected, start, done -> model.adjustNursingStart(expected, start) { error -> error?.let(done) } },
            )
        } ?: LaunchedEffect(Unit) { timerSheet.value = false }
    }
    // Confirming saves only if the running timer still has the id that raised the dialog;
    // otherwise it only closes. Choosing to adjust reopens the timer sheet.
    confirmingLongTimerId.value?.let { id ->
        AlertDialog(
            onDismissRequest = { confirmingLongTimerId.value = null },
            title = { Text("亲喂计时已超过 3 小时") },
            text = { Text("如果忘记结束计时，可以先调整开始时间再保存。确认按当前时长记录吗？") },
            confirmButton = {
                TextButton(
                    onClick = { confirmingLongTimerId.value = null; if (timer?.eventId == id) finishTimer() },
                    modifier = Modifier.testTag("nursing-confirm-long"),
                ) { Text("仍然保存") }
            },
            dismissButton = {
                TextButton(onClick = { confirmingLongTimerId.value = null; timerSheet.value = true }) { Text("调整计时") }
            },
        )
    }
    if (choosingFoodSymptom.value) {
        // The candidates are records that are not deleted and whose editor kind is solid, newest
        // first, at most ten. With twelve such meals, the two oldest are left out.
        val meals = cloud.events.filter { !it.deleted && it.editorKind() == "solid" }.sortedWith(BabyRecordsByTimestampDescending<CloudEvent>()).take(10)
        // Dismissing clears both the open flag and the pending meal, so the next time the dialog
        // opens it starts with nothing chosen.
        AlertDialog(
            onDismissRequest = { choosingFoodSymptom.value = false; pendingMealLink.value = null },
            title = { Text("这次反应和哪一餐有关？") },
            text = {
                Column(Modifier.fillMaxWidth().testTag("food-symptom-meals")) {
                    // A tap only records the meal id; the confirm button decides what happens with
                    // it.
                    meals.forEach { meal ->
                        TextButton(onClick = { pendingMealLink.value = meal.id }) { MealLabel(meal, pendingMealLink)(this) }
                    }
                }
            },
            confirmButton = { MealLinkConfirmButton(pendingMealLink, choosingFoodSymptom, actions, initialMealLink, meals)() },
            dismissButton = { SymptomConfirmButton(choosingFoodSymptom, pendingMealLink, actions)() },
        )
    }
}

/** The editor for one record kind, new or opened, fed from the values the launcher stored. */
@Composable
private fun BabyRecordEditor(
    type: String,
    original: CloudEvent?,
    model: CloudViewModel,
    cloud: CloudState,
    work: CloudWorkUiState,
    baby: CloudBaby,
    timer: NursingTimerState?,
    data: String?,
    time: String?,
    notes: String?,
    symptomType: String?,
    milkMethodKey: String?,
    prefillRecentBottleAmount: Boolean,
    diaperType: String?,
    wakeUp: Boolean,
    launchNonce: Long,
    onDismiss: () -> Unit,
    onDelete: (CloudEvent) -> Unit,
    onSave: (CoreEventDraft, String, NursingTimerState?) -> Unit,
) {
    // Keyed on the launch nonce, so a new launch gets a fresh busy flag set to false.
    val busy = remember(launchNonce) { mutableStateOf(false) }
    // The stored data and time are parsed leniently. A malformed value becomes null, and the
    // editor then opens without that prefill.
    val base = data?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
    val start = time?.let { runCatching { parseCloudInstant(it) }.getOrNull() }
    // Saving needs write access and, for an existing record, the repository's canEdit as well.
    val canSave = cloud.canWrite && (original == null || model.repository.canEdit(original))
    // delete is null for a new record or when saving is not allowed, so those editors get no
    // delete action.
    val delete = original?.takeIf { canSave }?.let { event -> { onDelete(event) } }
    // The growth, health and additional editors save through this wrapper, which passes no timer.
    // Only the core editor gets onSave directly, along with the running timer.
    val save: (CoreEventDraft, String) -> Unit = { draft, id -> onSave(draft, id, null) }
    when {
        // The order of the branches matters. Growth types are checked first, then health types and
        // jaundice, then the three additional kinds. Any other kind falls to the core editor.
        type in growthRecordTypes -> GrowthCloudRecordEditor(
            type, original, busy.value, baby.name, canSave, onDismiss, save, delete,
            initialData = base, initialTime = start, initialNotes = notes,
        )
        // Jaundice opens as a symptom editor. For example, type "jaundice" with symptomType null
        // gives editor type "symptom" with symptom type "jaundice".
        type in healthRecordTypes || type == "jaundice" -> HealthCloudRecordEditor(
            if (type == "jaundice") "symptom" else type, original, busy.value, work.error, canSave, onDismiss, save, delete,
            initialData = base, initialTimestamp = start, initialNotes = notes,
            symptomType = symptomType ?: "jaundice".takeIf { type == "jaundice" }, babyName = baby.name,
        )
        // This editor gets the full event list as its food history, along with the baby's birth
        // date.
        type in setOf("water", "solid", "medication") -> AdditionalCloudRecordEditor(
            type, original, busy.value, work.error, canSave, onDismiss, save, delete,
            foodHistory = cloud.events, babyId = baby.id, extraJson = base, birthDate = baby.birthDate,
            fallbackTimestamp = start, initialNotes = notes,
        )
        else -> CoreCloudRecordEditor(
            type, original, busy.value, work.error, !canSave, timer, model::setTimer, onDismiss, onSave,
            recent = cloud.events, finishSleep = wakeUp, babyId = baby.id, base = base as JsonObject?,
            defaultStart = start, defaultNotes = notes, preferredMethod = milkMethodKey,
            inheritAmount = prefillRecentBottleAmount, defaultDiaper = diaperType,
            birthDate = baby.birthOrNull(), historyComplete = !cloud.hasMore,
        )
    }
}

/** Every editor value goes back to its empty default; the nonce moves on so the next editor starts fresh. */
internal fun closeEditor(
    editorType: MutableState<String?>,
    openedRaw: MutableState<String?>,
    initialEditorData: MutableState<String?>,
    initialEditorTime: MutableState<String?>,
    initialEditorNotes: MutableState<String?>,
    initialSymptomType: MutableState<String?>,
    initialMealLink: MutableState<String?>,
    initialMilkMethodKey: MutableState<String?>,
    prefillRecentBottleAmount: MutableState<Boolean>,
    initialDiaperType: MutableState<String?>,
    wakeUp: MutableState<Boolean>,
    editorLaunchNonce: MutableState<Long>,
) {
    // Clearing editorType first hides the editor on the next composition.
    editorType.value = null
    openedRaw.value = null
    initialEditorData.value = null
    initialEditorTime.value = null
    initialEditorNotes.value = null
    initialSymptomType.value = null
    initialMealLink.value = null
    initialMilkMethodKey.value = null
    prefillRecentBottleAmount.value = false
    initialDiaperType.value = null
    wakeUp.value = false
    // Incremented rather than reset, so a launch of the same kind right after a close still gets a
    // new nonce.
    editorLaunchNonce.value++
}

/** Opens [event] in its own editor. */
internal fun babyRecordsEdit(
    model: CloudViewModel,
    initialEditorData: MutableState<String?>,
    initialEditorTime: MutableState<String?>,
    initialEditorNotes: MutableState<String?>,
    initialMilkMethodKey: MutableState<String?>,
    prefillRecentBottleAmount: MutableState<Boolean>,
    initialDiaperType: MutableState<String?>,
    wakeUp: MutableState<Boolean>,
    openedRaw: MutableState<String?>,
    editorLaunchNonce: MutableState<Long>,
    editorType: MutableState<String?>,
    event: CloudEvent,
    finishSleep: Boolean = false,
) {
    // Clears the prefill values, because the opened event supplies the editor's content.
    // initialSymptomType and initialMealLink are not parameters here, so they keep whatever they
    // hold.
    model.clearError()
    initialEditorData.value = null
    initialEditorTime.value = null
    initialEditorNotes.value = null
    initialMilkMethodKey.value = null
    prefillRecentBottleAmount.value = false
    initialDiaperType.value = null
    // true only when reached through babyRecordsEditWake, which opens the editor to finish a
    // sleep.
    wakeUp.value = finishSleep
    // Stored as a string so it can be saved with the other states; BabyRecords parses it back when
    // it builds the editor.
    openedRaw.value = event.raw.toString()
    // editorType is set after the nonce and all inputs, so when the editor appears it reads a
    // complete launch.
    editorLaunchNonce.value++
    editorType.value = event.editorKind()
}

/** Opens an ongoing sleep to set when the baby woke. */
internal fun babyRecordsEditWake(
    model: CloudViewModel,
    initialEditorData: MutableState<String?>,
    initialEditorTime: MutableState<String?>,
    initialEditorNotes: MutableState<String?>,
    initialMilkMethodKey: MutableState<String?>,
    prefillRecentBottleAmount: MutableState<Boolean>,
    initialDiaperType: MutableState<String?>,
    wakeUp: MutableState<Boolean>,
    openedRaw: MutableState<String?>,
    editorLaunchNonce: MutableState<Long>,
    editorType: MutableState<String?>,
    event: CloudEvent,
) = babyRecordsEdit(
    model, initialEditorData, initialEditorTime, initialEditorNotes, initialMilkMethodKey, prefillRecentBottleAmount,
    initialDiaperType, wakeUp, openedRaw, editorLaunchNonce, editorType, event, finishSleep = true,
)

/** The growth review hands the focused event to the editor. */
internal fun babyRecordsGrowthReview(
    model: CloudViewModel,
    initialEditorData: MutableState<String?>,
    initialEditorTime: MutableState<String?>,
    initialEditorNotes: MutableState<String?>,
    initialMilkMethodKey: MutableState<String?>,
    prefillRecentBottleAmount: MutableState<Boolean>,
    initialDiaperType: MutableState<String?>,
    wakeUp: MutableState<Boolean>,
    openedRaw: MutableState<String?>,
    editorLaunchNonce: MutableState<Long>,
    editorType: MutableState<String?>,
): (CloudEvent) -> Unit = BabyRecordsEditRef(
    model, initialEditorData, initialEditorTime, initialEditorNotes, initialMilkMethodKey, prefillRecentBottleAmount,
    initialDiaperType, wakeUp, openedRaw, editorLaunchNonce, editorType,
)

/**
 * Starts a new record from [event]'s content on [date], at the same local time of day; the copy
 * gets its own id when saved.
 */
internal fun babyRecordsCopy(
    state: CloudState,
    editorType: MutableState<String?>,
    openedRaw: MutableState<String?>,
    initialEditorData: MutableState<String?>,
    initialEditorTime: MutableState<String?>,
    initialEditorNotes: MutableState<String?>,
    initialSymptomType: MutableState<String?>,
    initialMealLink: MutableState<String?>,
    initialMilkMethodKey: MutableState<String?>,
    prefillRecentBottleAmount: MutableState<Boolean>,
    initialDiaperType: MutableState<String?>,
    wakeUp: MutableState<Boolean>,
    editorLaunchNonce: MutableState<Long>,
    event: CloudEvent,
    date: LocalDate,
) {
    // Only a record of the baby on screen is copied.
    if (event.babyId != state.selectedBabyId) return
    // The reset also leaves openedRaw null, so the copy opens as a new record rather than an edit
    // of the source.
    closeEditor(
        editorType, openedRaw, initialEditorData, initialEditorTime, initialEditorNotes, initialSymptomType,
        initialMealLink, initialMilkMethodKey, prefillRecentBottleAmount, initialDiaperType, wakeUp, editorLaunchNonce,
    )
    // The same system zone is used to read the source's local time and to build the new instant.
    val zone = ZoneId.systemDefault()
    initialEditorData.value = event.data.toString()
    // The source's local time of day moves onto the target date. For example, an event at 21:30
    // local copied to another day gives 21:30 on that day. If a daylight-saving gap removes that
    // local time on the target day, java.time moves it later.
    initialEditorTime.value = event.timestamp.atZone(zone).toLocalTime().atDate(date).atZone(zone).toInstant().toString()
    // The copy keeps the source's data and notes; only the time changes.
    initialEditorNotes.value = event.notes
    editorType.value = event.editorKind()
}

/** A widget tap's editor: a new record of [type], with the milk method or diaper kind the tap names. */
internal fun openWidgetPresetEditor(
    model: CloudViewModel,
    editorType: MutableState<String?>,
    openedRaw: MutableState<String?>,
    initialEditorData: MutableState<String?>,
    initialEditorTime: MutableState<String?>,
    initialEditorNotes: MutableState<String?>,
    initialSymptomType: MutableState<String?>,
    initialMealLink: MutableState<String?>,
    initialMilkMethodKey: MutableState<String?>,
    prefillRecentBottleAmount: MutableState<Boolean>,
    initialDiaperType: MutableState<String?>,
    wakeUp: MutableState<Boolean>,
    editorLaunchNonce: MutableState<Long>,
    type: String,
    milkMethodKey: String? = null,
    diaperType: String? = null,
    prefillMethodRecentAmount: Boolean = false,
) {
    // Reset first, so only the preset values below reach the new editor.
    closeEditor(
        editorType, openedRaw, initialEditorData, initialEditorTime, initialEditorNotes, initialSymptomType,
        initialMealLink, initialMilkMethodKey, prefillRecentBottleAmount, initialDiaperType, wakeUp, editorLaunchNonce,
    )
    // Any error left from an earlier action is cleared before the editor opens.
    model.clearError()
    initialMilkMethodKey.value = milkMethodKey
    prefillRecentBottleAmount.value = prefillMethodRecentAmount
    initialDiaperType.value = diaperType
    // Set last, so the editor appears with the preset already in place.
    editorType.value = type
}

/** Closes the supplement page. */
internal fun closeSupplements(model: CloudViewModel, supplementOpen: MutableState<Boolean>) {
    // Any error shown on the supplement page is cleared before the page closes.
    model.clearError()
    supplementOpen.value = false
}

/** The birth date, or null when the profile holds none that parses. */
internal fun CloudBaby.birthOrNull(): LocalDate? = runCatching { parseCloudBirthDate(birthDate) }.getOrNull()

/*
 * Renders the shared two-baby timeline tab and its event cards, and turns card gestures into edit,
 * copy, delete and undo requests. TogetherTimelineTab collects the timeline controller's state,
 * derives loading, scroll position and the presentation from it, and owns the dialog states for
 * the date picker, the scoped editor, delete confirmation and read-only detail. The checks canEdit
 * and canCopy gate edit, copy and delete, and openEdit, openCopy and requestDelete write into
 * those dialog states only when the checks pass. TogetherCombinedTimelineRow,
 * TogetherScopedGroupCard and TogetherScopedEventCard draw the events beside a time spine, which
 * moves above the card at large font scales. Deletes and restores go through the writer and report
 * back through the snackbar.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.clickable
import com.briteto.babylog.ui.rememberPullRefresh
import androidx.compose.material3.SnackbarHostState

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import com.briteto.babylog.ui.Haptics

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.together.TogetherBabyDayState
import com.briteto.babylog.cloud.together.TogetherBabyState
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherTimelinePresentation
import com.briteto.babylog.cloud.together.TogetherTimelineScopeFilter
import com.briteto.babylog.cloud.together.TogetherUiState
import com.briteto.babylog.cloud.together.togetherBabyDisplayNames
import com.briteto.babylog.ui.HapticKind
import com.briteto.babylog.ui.RefreshableBox
import com.briteto.babylog.ui.StatusPill
import com.briteto.babylog.ui.rememberHaptics
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.records.copyForConfirmation
import com.briteto.babylog.cloud.records.editorKind
import com.briteto.babylog.cloud.together.TogetherTimelineController
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.cloud.together.canEditTogetherEvent
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import com.briteto.babylog.cloud.together.TogetherCombinedPair
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ParentDateText
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Duration
import kotlinx.serialization.json.intOrNull
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * Deletes one event through the writer and turns the outcome into feedback. Every returned outcome
 * clears the deleting target. SessionEnded does so silently, Conflict and Failed show the writer's
 * message, and Confirmed adds a confirm haptic and an undo snackbar.
 */
private suspend fun confirmDeleteTarget(
    targetBabyId: String,
    targetEvent: CloudEvent,
    model: CloudViewModel,
    haptics: Haptics,
    setDeletingBusy: (Boolean) -> Unit,
    setDeletingTarget: (Pair<String, CloudEvent>?) -> Unit,
    snackbar: SnackbarHostState,
    snackbarScope: CoroutineScope,
) {
    // The busy flag is cleared in finally, so it drops even when deleteSingle throws; the
    // exception then propagates and the deleting target is left as it was.
    val outcome = try {
        model.together.writer.deleteSingle(targetBabyId, targetEvent)
    } finally {
        setDeletingBusy(false)
    }
    when (outcome) {
        TogetherWriteOutcome.SessionEnded -> setDeletingTarget(null)
        is TogetherWriteOutcome.Conflict -> {
            setDeletingTarget(null)
            showNotice(snackbarScope, snackbar, outcome.message)
        }
        is TogetherWriteOutcome.Failed -> {
            setDeletingTarget(null)
            showNotice(snackbarScope, snackbar, outcome.message)
        }
        is TogetherWriteOutcome.Confirmed -> {
            setDeletingTarget(null)
            haptics.confirm()
            // refreshPendingNotice selects the saved-but-refreshing text in place of the plain
            // deleted text.
            val message = if (outcome.refreshPendingNotice) "已保存，正在更新显示" else "已删除记录"
            // 删除成功后提供撤销。
            val deletedEvent = outcome.events.singleOrNull() ?: targetEvent
            showUndoForDeleted(
                deleted = deletedEvent,
                message = message,
                snackbar = snackbar,
                scope = snackbarScope,
                model = model,
                haptics = haptics,
                babyId = targetBabyId,
            )
        }
    }
}

/**
 * Shows only a spinner until both session babies resolve to profiles, so later getValue calls on
 * those two ids can succeed. Derived values are recomputed on each recomposition from
 * timelineState. The dialog holders are remembered per session token, so a new session starts with
 * every dialog closed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TogetherTimelineTab(
    model: CloudViewModel,
    state: CloudState,
    togetherState: TogetherUiState,
    session: TogetherSession,
    snackbar: SnackbarHostState,
    snackbarScope: CoroutineScope,
    onOverlayChanged: (Boolean) -> Unit = {},
) {
    val timelineController = model.together.timeline
    // The State is kept as well as its value, because the list parts take the holder and read it
    // when a tap happens.
    val timelineUiState = timelineController.state.collectAsStateWithLifecycle()
    val timelineState by timelineUiState
    val zone = ZoneId.systemDefault()
    // today follows the system zone, which is read again on each recomposition.
    val today = LocalDate.now(zone)
    // Profiles from the cloud state are put first and those carried by timeline days afterwards,
    // so for an id present in both the timeline copy wins.
    val babiesById = remember(state.babies, timelineState.babies) {
        buildMap {
            state.babies.forEach { put(it.id, it) }
            timelineState.babies.values.forEach { day -> day.baby?.let { put(it.id, it) } }
        }
    }
    // session.babyIds is indexed at 0 and 1, so it must hold at least two ids.
    val baby1 = babiesById[session.babyIds[0]]
    val baby2 = babiesById[session.babyIds[1]]
    if (baby1 == null || baby2 == null) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        return
    }

    // Prefers the profile on the timeline day; getValue throws when the id is in neither map.
    fun effectiveProfileFor(babyId: String): CloudBaby =
        timelineState.babies[babyId]?.baby ?: babiesById.getValue(babyId)

    // Unlike the top-level effectiveRoleFor, the together state's role wins here even when it is
    // "unknown". A role missing from both states yields an empty string.
    fun effectiveRoleFor(babyId: String): String =
        togetherState.babies[babyId]?.role ?: timelineState.babies[babyId]?.role.orEmpty()

    // Only babies of this session can be edited, and only under a role that may write the event.
    fun canEdit(babyId: String, event: CloudEvent): Boolean =
        babyId in session.babyIds &&
            canEditTogetherEvent(effectiveRoleFor(babyId), session.identity.userId, event)

    // Unlike the top-level showNotice, this one does not dismiss a snackbar already on screen, so
    // the message waits behind it in the host's queue.
    fun showNotice(message: String) {
        snackbarScope.launch { snackbar.showSnackbar(message) }
    }

    val context = LocalContext.current.applicationContext
    // Names stay visible when the context is not a BabyLogApplication or it has no widget
    // coordinator or privacy settings.
    val privacyState = (context as? BabyLogApplication)?.widgetCoordinator?.privacySettings?.collectAsStateWithLifecycle()
    val hideBabyName = privacyState?.value?.hideBabyName == true
    // defaultNames always hold the real names and feed the timeline rows. displayNames honour the
    // hide-name setting and are given to the editor.
    val defaultNames = remember(baby1.id, baby1.name, baby2.id, baby2.name) {
        togetherBabyDisplayNames(baby1, baby2)
    }
    val displayNames = remember(baby1.id, baby1.name, baby2.id, baby2.name, hideBabyName) {
        togetherBabyDisplayNames(baby1, baby2, hideBabyName)
    }
    val baby1Name = defaultNames.getValue(baby1.id)
    val baby2Name = defaultNames.getValue(baby2.id)
    // Keyed on the session token, so a new session loads its selected day once; a plain
    // recomposition does not repeat the load.
    LaunchedEffect(session.sessionToken) { timelineController.ensureSelectedDayLoaded(zone) }
    val timeNow = remember(session.sessionToken) { mutableStateOf(Instant.now()) }
    // Ticks every 30 seconds. The loop is cancelled when the token changes or the tab leaves
    // composition, and a new loop starts for a new token.
    LaunchedEffect(session.sessionToken) {
        while (true) {
            timeNow.value = Instant.now()
            delay(30_000L)
        }
    }
    // The timeline state may still belong to an earlier session; then fall back to today and all babies.
    val sessionMatches = timelineState.sessionToken == session.sessionToken
    val selectedDate = if (sessionMatches) timelineState.selectedDay else today
    val scopeFilter = if (sessionMatches) timelineState.scopeFilter else TogetherTimelineScopeFilter.All
    val state1 = timelineState.babies[baby1.id] ?: TogetherBabyDayState(baby1.id)
    val state2 = timelineState.babies[baby2.id] ?: TogetherBabyDayState(baby2.id)
    // The last key divides the clock into 30-second buckets: 89 s gives 2 and 90 s gives 3. The
    // cached presentation is therefore rebuilt at most once per bucket, unless the state, the
    // babies, the zone or the session change.
    val presentation = remember(
        session.sessionToken,
        timelineState,
        babiesById,
        zone,
        timeNow.value.epochSecond / 30L,
    ) { timelineController.cachedPresentation(session, timelineState, babiesById, zone, timeNow.value) }
    // For All, loading lasts until each baby is either loaded for the selected day or has an
    // error. One loaded and one failed counts as done, but one loaded and one still pending does
    // not. For a single scope, only that baby's state counts.
    val activeLoading =
        when (scopeFilter) {
            TogetherTimelineScopeFilter.All ->
                state1.loading ||
                    state2.loading ||
                    !(
                        (state1.isLoadedFor(selectedDate, zone) || state1.error != null) &&
                            (state2.isLoadedFor(selectedDate, zone) || state2.error != null)
                        )
            is TogetherTimelineScopeFilter.Single -> {
                val selectedState = timelineState.babies[scopeFilter.babyId] ?: TogetherBabyDayState(scopeFilter.babyId)
                selectedState.loading || (
                    !selectedState.isLoadedFor(selectedDate, zone) && selectedState.error == null
                )
            }
        }
    // Pull-to-refresh shows as refreshing while the visible day, or any together state, is
    // loading.
    val refreshing = activeLoading || togetherState.anyLoading
    val pullRefresh = rememberPullRefresh(refreshing) { timelineController.refresh(zone) }
    val showDatePicker = remember(session.sessionToken) { mutableStateOf(false) }
    val editingEvent = remember(session.sessionToken) { mutableStateOf<TogetherScopedEditorRequest?>(null) }
    // rememberSaveable keeps this revision across configuration changes; it is one of the editor's
    // key values below.
    val dateNavigationRevision = rememberSaveable(session.sessionToken) { mutableStateOf(0L) }
    val deleteEvent = remember(session.sessionToken) { mutableStateOf<Pair<String, CloudEvent>?>(null) }
    val deleting = remember(session.sessionToken) { mutableStateOf(false) }
    val detailEvent = remember(session.sessionToken) { mutableStateOf<Pair<String, CloudEvent>?>(null) }
    // Any open dialog counts as an overlay. The caller is told on every change, and is told false
    // when the tab leaves composition so that no stale overlay flag remains.
    val hasBlockingOverlay = showDatePicker.value ||
        editingEvent.value != null ||
        deleteEvent.value != null ||
        detailEvent.value != null
    LaunchedEffect(hasBlockingOverlay) { onOverlayChanged(hasBlockingOverlay) }
    DisposableEffect(Unit) { onDispose { onOverlayChanged(false) } }
    val haptics = rememberHaptics()
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Rows of the presentation: entries for All, groups for Single, and zero while no presentation
    // exists.
    val itemCount = when (presentation) {
        is TogetherTimelinePresentation.All -> presentation.value.items.size
        is TogetherTimelinePresentation.Single -> presentation.value.groups.size
        null -> 0
    }
    // Date-only records, when present, take one header row, and a summary adds a second only for
    // Single in list mode. Both headers shift item indices, which is why lastIndex below adds
    // headerCount.
    val dateOnlyHeaderCount = when (presentation) {
        is TogetherTimelinePresentation.All -> if (presentation.value.dateOnly.isEmpty()) 0 else 1
        is TogetherTimelinePresentation.Single -> if (presentation.value.projection.dateOnly.isEmpty()) 0 else 1
        null -> 0
    }
    val summaryHeaderCount =
        if (
            presentation is TogetherTimelinePresentation.Single &&
            presentation.value.summaryText != null &&
            timelineState.singleDisplayMode == "list"
        ) 1 else 0
    val headerCount = summaryHeaderCount + dateOnlyHeaderCount
    val isDayDistribution =
        scopeFilter is TogetherTimelineScopeFilter.Single && timelineState.singleDisplayMode == "day"
    // Identifies one list view. A new session, day, scope or category filter gives a new key,
    // which resets the positioned flag below; a plain recomposition or a configuration change
    // keeps it.
    val positionKey = remember(
        session.sessionToken,
        selectedDate,
        scopeFilter,
        timelineState.singleCategoryFilterName,
    ) { "${session.sessionToken}:$selectedDate:$scopeFilter:${timelineState.singleCategoryFilterName}" }
    val positioned = rememberSaveable(positionKey) { mutableStateOf(false) }
    // The day-distribution view starts at the top whenever it is entered or the day changes.
    LaunchedEffect(isDayDistribution, selectedDate) {
        if (isDayDistribution) listState.scrollToItem(0)
    }
    // Once loaded, today's list is positioned at its last entry; other days start at the top.
    LaunchedEffect(activeLoading, itemCount, isDayDistribution, positioned.value) {
        // Re-runs whenever loading, item count, mode or the flag change, but waits for loading to
        // end and positions at most once per positionKey.
        if (activeLoading || positioned.value || isDayDistribution) return@LaunchedEffect
        listState.scrollToItem(0)
        // A past day or an empty list is simply left at the top.
        if (selectedDate != today || itemCount <= 0) {
            positioned.value = true
            return@LaunchedEffect
        }
        // Waits one frame so that layoutInfo reflects the scroll to the top before it is read.
        withFrameNanos { }
        // With one header and five items the last index is 5; coerceAtLeast keeps the index
        // non-negative.
        val lastIndex = (headerCount + itemCount - 1).coerceAtLeast(0)
        val layoutInfo = listState.layoutInfo
        val lastItem = layoutInfo.visibleItemsInfo.firstOrNull { it.index == lastIndex }
        // If the last row already ends at least 8 px above the viewport bottom, the whole day fits
        // and the list stays at the top.
        if (lastItem != null && lastItem.offset + lastItem.size <= layoutInfo.viewportSize.height - 8) {
            positioned.value = true
            return@LaunchedEffect
        }
        // Otherwise the list jumps to the last row. If the first visible row is then cut off at
        // the top, the list scrolls to it so that it starts flush with the viewport.
        listState.scrollToItem(lastIndex)
        val firstItem = listState.layoutInfo.visibleItemsInfo.firstOrNull()
        if (firstItem != null && firstItem.offset < 0) {
            listState.scrollToItem(firstItem.index)
        }
        positioned.value = true
    }
    // Index of the scope selector: 0 for All, 2 when the single baby is baby2, and 1 for any other
    // single id.
    val selectedScopeIndex = when (scopeFilter) {
        TogetherTimelineScopeFilter.All -> 0
        is TogetherTimelineScopeFilter.Single -> if (scopeFilter.babyId == baby2.id) 2 else 1
    }
    // Bumped by openEdit and openCopy on every editor request; reset with each new session.
    val scopedLaunchNonce = remember(session.sessionToken) { mutableStateOf(0L) }
    RefreshableBox(pullRefresh.refreshing, pullRefresh.start, Modifier.fillMaxSize()) {
        TogetherTimelineTabContent(
            itemCount, headerCount, isDayDistribution, coroutineScope, listState, presentation, defaultNames, selectedDate,
            zone, togetherState, timelineUiState, session, babiesById, detailEvent, scopedLaunchNonce, editingEvent,
            deleteEvent, baby1Name, baby2Name, baby1, baby2, activeLoading, timelineController, positioned, scopeFilter,
            pullRefresh, state1, state2, showDatePicker, today, selectedScopeIndex,
        )
    }
    if (showDatePicker.value) {
        // The Material date picker works in UTC-midnight millis, so today and the selected day are
        // converted at UTC. Dates after today and years after this one cannot be chosen.
        val todayUtc = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = selectedDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcTimeMillis <= todayUtc

                override fun isSelectableYear(year: Int): Boolean = year <= today.year
            },
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDatePicker.value = false
                        val millis = dateState.selectedDateMillis
                        if (millis != null) {
                            // The chosen millis are read back at UTC rather than in the local
                            // zone, so zones west of UTC still get the day that was tapped rather
                            // than the one before.
                            timelineController.selectDay(
                                Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate(),
                                zone
                            )
                        }
                    }
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("取消") } },
        ) { DatePicker(state = dateState, showModeToggle = false) }
    }
    // A request for a baby outside the session draws nothing and is cleared in an effect, because
    // state must not be written during composition itself.
    editingEvent.value?.let { request ->
        if (request.babyId !in session.babyIds) {
            LaunchedEffect(request) { editingEvent.value = null }
            return@let
        }
        val assignedProfile = effectiveProfileFor(request.babyId)
        // When togetherState has no entry for the baby, a TogetherBabyState is built from the
        // effective role and the tracking types enabled on the baby's profile.
        val babyState = togetherState.babies[request.babyId] ?: TogetherBabyState(
            babyId = request.babyId,
            role = effectiveRoleFor(request.babyId),
            trackingTypes = HomeTrackingPolicy.enabled(assignedProfile.raw),
            diaperScope = assignedProfile.diaperScope,
        )
        // The editor receives the events of the baby's loaded day, or none when that day has not
        // been loaded.
        val events = timelineState.babies[request.babyId]?.events ?: emptyList()
        val editorName = displayNames[request.babyId]
        // A new editor instance for every session, revision, baby, record kind and edited event.
        key(
            session.sessionToken,
            dateNavigationRevision.value,
            request.babyId,
            request.recordKind,
            request.original?.id,
        ) {
            // Callbacks, in order: cancel clears the request; a confirmation closes the editor and
            // shows its text; a save closes it, passes the saved event to the model, plays a
            // success haptic and shows the message.
            TogetherScopedSingleEditorHost(
                request,
                session.sessionToken,
                assignedProfile,
                babyState,
                session.identity.userId,
                model.together.writer,
                togetherState.writing,
                { editingEvent.value = null },
                { confirmation ->
                    editingEvent.value = null
                    showNotice(confirmation)
                },
                { event, message ->
                    editingEvent.value = null
                    model.onTogetherEventSaved(request.babyId, event)
                    haptics(HapticKind.Success)
                    showNotice(message)
                },
                model.activeTogetherFormGuard,
                effectiveRoleFor(request.babyId),
                events,
                false,
                editorName,
            )
        }
    }
    // Uses the local canEdit on this composition's state. Confirm is disabled while this delete or
    // any together write runs, and so are cancel and outside dismissal.
    deleteEvent.value?.let { (babyId, event) ->
        val editable = canEdit(babyId, event) && !deleting.value
        AlertDialog(
            onDismissRequest = {
                if (!deleting.value && !togetherState.writing) deleteEvent.value = null
            },
            confirmButton = {
                TextButton(
                    enabled = editable && !togetherState.writing,
                    onClick = {
                        deleting.value = true
                        coroutineScope.launch {
                            // Runs in the composition's scope, so leaving the tab cancels it. The
                            // dialog stays open with deleting true until the model returns its
                            // message; the success haptic and the notice then follow for whatever
                            // text comes back.
                            val message = model.deleteTogetherEvent(babyId, event)
                            deleting.value = false
                            deleteEvent.value = null
                            haptics(HapticKind.Success)
                            showNotice(message)
                        }
                    },
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(
                    onClick = { deleteEvent.value = null },
                    enabled = !deleting.value && !togetherState.writing,
                ) { Text("取消") }
            },
            title = { Text("删除记录") },
            text = { Text("删除后无法恢复") },
        )
    }
    // Read-only view filled with a baby name and an event, for records the current role may not
    // edit.
    detailEvent.value?.let { (babyName, event) ->
        AlertDialog(
            onDismissRequest = { detailEvent.value = null },
            modifier = Modifier.testTag("together-readonly-event-dialog"),
            confirmButton = { TextButton(onClick = { detailEvent.value = null }) { Text("关闭") } },
            title = { Text("$babyName · 记录详情") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    RecordSummary(event)
                    // The pill repeats that the current role can only view this record.
                    StatusPill("当前身份仅可查看")
                }
            },
        )
    }
}

private fun refreshForZone(controller: TogetherTimelineController, id: ZoneId) = controller.refresh(id)

/**
 * Dismisses whatever snackbar is showing, so the new short message appears at once instead of
 * queuing behind it.
 */
internal fun showNotice(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    message: String,
) {
    scope.launch {
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showSnackbar(message, withDismissAction = true, duration = SnackbarDuration.Short)
    }
}

/**
 * The timeline state's role wins unless it is absent or "unknown"; then the together state's role
 * is tried under the same rule. For example, a timeline role of "unknown" with no together entry
 * gives "unknown".
 */
private fun effectiveRoleFor(
    together: TogetherUiState,
    state: TogetherTimelineUiState,
    babyId: String,
): String = state.babies[babyId]?.role?.takeIf { it != "unknown" }
    ?: together.babies[babyId]?.role?.takeIf { it != "unknown" }
    ?: "unknown"

/**
 * getValue throws NoSuchElementException when the id is on no timeline day and not in the map.
 */
internal fun effectiveProfileFor(babies: Map<String, CloudBaby>, state: TogetherTimelineUiState, babyId: String) = state.babies[babyId]?.baby
    ?: babies.getValue(babyId)

/**
 * Editing needs three things: no write in progress, a role that canEditTogetherEvent accepts for
 * this user and event, and the event type's tracking scope enabled on the baby's profile. A false
 * from any one of them hides both edit and delete.
 */
internal fun canEdit(
    together: TogetherUiState,
    session: TogetherSession,
    state: TogetherTimelineUiState,
    babies: Map<String, CloudBaby>,
    babyId: String,
    event: CloudEvent,
): Boolean = !together.writing &&
    canEditTogetherEvent(effectiveRoleFor(together, state, babyId), session.identity.userId, event) &&
    HomeTrackingPolicy.enabled(effectiveProfileFor(babies, state, babyId).raw).contains(HomeTrackingPolicy.scope(event.type))

/**
 * Copying needs no write in progress, a role in WRITABLE_ROLES, an editable event not marked
 * deleted, and its tracking scope enabled. Unlike canEdit, it does not consult
 * canEditTogetherEvent or the user id.
 */
internal fun canCopy(
    together: TogetherUiState,
    state: TogetherTimelineUiState,
    babies: Map<String, CloudBaby>,
    babyId: String,
    event: CloudEvent,
): Boolean = !together.writing &&
    effectiveRoleFor(together, state, babyId) in TogetherWriter.WRITABLE_ROLES &&
    event.editable && !event.deleted &&
    HomeTrackingPolicy.enabled(effectiveProfileFor(babies, state, babyId).raw).contains(HomeTrackingPolicy.scope(event.type))

/**
 * Handles a tap on an event. An event that cannot be edited fills the blocked holder with the
 * baby's name instead; babyNames must hold the id, or getValue throws.
 */
internal fun openEdit(
    babyNames: Map<String, String>,
    together: TogetherUiState,
    session: TogetherSession,
    state: TogetherTimelineUiState,
    babies: Map<String, CloudBaby>,
    blocked: MutableState<Pair<String, CloudEvent>?>,
    requestNonce: MutableState<Long>,
    editorRequest: MutableState<TogetherScopedEditorRequest?>,
    babyId: String,
    event: CloudEvent,
) {
    if (!canEdit(together, session, state, babies, babyId, event)) {
        blocked.value = babyNames.getValue(babyId) to event
        return
    }
    requestNonce.value += 1
    // Opens the editor on the existing event, with the record kind derived from it, as an edit
    // rather than a wake-up.
    editorRequest.value = TogetherScopedEditorRequest(babyId, event.editorKind(), event, false)
}

internal fun openCopy(
    together: TogetherUiState,
    selectedDate: LocalDate,
    zoneId: ZoneId,
    state: TogetherTimelineUiState,
    babies: Map<String, CloudBaby>,
    requestNonce: MutableState<Long>,
    editorRequest: MutableState<TogetherScopedEditorRequest?>,
    babyId: String,
    event: CloudEvent,
) {
    // A copy that is not allowed does nothing and gives no feedback.
    if (!canCopy(together, state, babies, babyId, event)) return
    // The draft is built for the selected day and the current instant. Its history comes from the
    // timeline day whenever the baby has one, even an empty list, and from the together state only
    // otherwise.
    val draft = copyForConfirmation(
        event = event,
        selectedDay = selectedDate,
        now = Instant.now(),
        zone = zoneId,
        history = state.babies[babyId]?.events ?: together.babies[babyId]?.events.orEmpty(),
    )
    requestNonce.value += 1
    // original is null, so the editor starts a new record prefilled from the draft instead of
    // editing the source event.
    editorRequest.value = TogetherScopedEditorRequest(
        babyId = babyId,
        recordKind = draft.type,
        original = null,
        wakeUp = false,
        initialData = draft.data,
        initialTimestamp = draft.timestamp,
        initialNotes = draft.notes,
    )
}

internal fun requestDelete(
    together: TogetherUiState,
    session: TogetherSession,
    state: TogetherTimelineUiState,
    babies: Map<String, CloudBaby>,
    pending: MutableState<Pair<String, CloudEvent>?>,
    babyId: String,
    event: CloudEvent,
) {
    // Only marks the event for the confirmation dialog; nothing is deleted here, and a disallowed
    // event is ignored.
    if (canEdit(together, session, state, babies, babyId, event)) pending.value = babyId to event
}

// The list's parts hold the timeline state as State; these read its current value.
internal fun effectiveProfileFor(babies: Map<String, CloudBaby>, state: State<TogetherTimelineUiState>, babyId: String) =
    effectiveProfileFor(babies, state.value, babyId)

/**
 * A card composed earlier still checks the timeline state as it stands at the moment of the tap,
 * because these overloads run inside the card's lambdas.
 */
internal fun canEdit(together: TogetherUiState, session: TogetherSession, state: State<TogetherTimelineUiState>, babies: Map<String, CloudBaby>, babyId: String, event: CloudEvent) =
    canEdit(together, session, state.value, babies, babyId, event)

internal fun canCopy(together: TogetherUiState, state: State<TogetherTimelineUiState>, babies: Map<String, CloudBaby>, babyId: String, event: CloudEvent) =
    canCopy(together, state.value, babies, babyId, event)

internal fun openEdit(
    babyNames: Map<String, String>, together: TogetherUiState, session: TogetherSession, state: State<TogetherTimelineUiState>, babies: Map<String, CloudBaby>,
    blocked: MutableState<Pair<String, CloudEvent>?>, requestNonce: MutableState<Long>, editorRequest: MutableState<TogetherScopedEditorRequest?>, babyId: String, event: CloudEvent,
) = openEdit(babyNames, together, session, state.value, babies, blocked, requestNonce, editorRequest, babyId, event)

internal fun openCopy(
    together: TogetherUiState, selectedDate: LocalDate, zoneId: ZoneId, state: State<TogetherTimelineUiState>, babies: Map<String, CloudBaby>,
    requestNonce: MutableState<Long>, editorRequest: MutableState<TogetherScopedEditorRequest?>, babyId: String, event: CloudEvent,
) = openCopy(together, selectedDate, zoneId, state.value, babies, requestNonce, editorRequest, babyId, event)

internal fun requestDelete(
    together: TogetherUiState, session: TogetherSession, state: State<TogetherTimelineUiState>, babies: Map<String, CloudBaby>,
    pending: MutableState<Pair<String, CloudEvent>?>, babyId: String, event: CloudEvent,
) = requestDelete(together, session, state.value, babies, pending, babyId, event)

/**
 * Shows a long snackbar with an undo action after dismissing any current one. The restore runs
 * only when that action is pressed.
 */
internal fun showUndoForDeleted(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    model: CloudViewModel,
    haptics: Haptics,
    babyId: String,
    deleted: CloudEvent,
    message: String,
) {
    scope.launch {
        snackbar.currentSnackbarData?.dismiss()
        val result = snackbar.showSnackbar(
            message,
            actionLabel = "撤销",
            withDismissAction = true,
            duration = SnackbarDuration.Long,
        )
        // A dismissal or timeout ends the coroutine without any write.
        if (result != SnackbarResult.ActionPerformed) return@launch
        // An event not yet marked deleted is restored with its version bumped
        val operation = if (deleted.deleted) {
            deleted
        } else {
            // The copy keeps every raw field and only raises the version by one, so version 3 is
            // sent as 4.
            CloudEvent(
                deleted.raw.toMutableMap().apply {
                    this["version"] = JsonPrimitive(deleted.version + 1)
                }.let(::JsonObject),
            )
        }
        // Outcomes mirror the delete: Confirmed gives a haptic and a restored or pending-refresh
        // notice, Failed and Conflict show the writer's message, and SessionEnded shows nothing.
        when (val outcome = model.together.writer.restoreSingle(babyId, operation)) {
            is TogetherWriteOutcome.Confirmed -> {
                haptics.confirm()
                showNotice(
                    scope,
                    snackbar,
                    if (outcome.refreshPendingNotice) "已保存，正在更新显示" else "已恢复记录",
                )
            }
            is TogetherWriteOutcome.Failed -> showNotice(scope, snackbar, outcome.message)
            is TogetherWriteOutcome.Conflict -> showNotice(scope, snackbar, outcome.message)
            TogetherWriteOutcome.SessionEnded -> Unit
        }
    }
}

// Builds one combined timeline row with two member entries and a divider.
// With a large font scale the time moves from the side spine into the column above the card.
@Composable
internal fun TogetherCombinedTimelineRow(
    pair: TogetherCombinedPair,
    firstBabyName: String,
    secondBabyName: String,
    zone: ZoneId,
    canEditFirst: Boolean,
    canCopyFirst: Boolean,
    canEditSecond: Boolean,
    canCopySecond: Boolean,
    onEdit: (babyId: String, event: CloudEvent) -> Unit,
    onDelete: (babyId: String, event: CloudEvent) -> Unit,
    onCopy: (babyId: String, event: CloudEvent) -> Unit,
    onViewReadOnly: (babyId: String, event: CloudEvent) -> Unit,
) {
    // Both member rows use the first event's category, so colour, surface and icon follow the
    // first baby's record.
    val c = BabyLogTheme.colors
    val category = pair.firstEvent.careCategory()
    val tone = c.tone(category)
    // At a font scale of 1.3 or more the spine is dropped and the time is printed above the card;
    // 1.15 keeps the spine.
    val largeText = LocalDensity.current.fontScale >= 1.3f
    // IntrinsicSize.Min gives the row a bounded height, so the spine's fillMaxHeight line can
    // stretch to the card's height.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .testTag("together-combined-row-${pair.recordGroupId}"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!largeText) {
            TogetherTimeSpine(
                ParentDateText.time(pair.sortTimestamp, zone),
                tone.tint,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (largeText) {
                Text(
                    text = ParentDateText.time(pair.sortTimestamp, zone),
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                    color = c.secondaryText,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Feed and water pairs get the soft tone surface; all other categories use the plain
            // card surface.
            BabyLogCard(
                borderColor = tone.tint,
                surface =
                    if (category == CareCategory.FEED || category == CareCategory.WATER) {
                        tone.soft
                    } else {
                        c.cardSurface
                    },
                padding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                modifier = Modifier.padding(vertical = 4.dp),
            ) {
                // Only the first row carries the group icon and its test tag. The second row gets
                // a 16 dp spacer in the same slot, so the times of both rows line up.
                TogetherCombinedMemberRow(
                    firstBabyName,
                    pair.firstEvent,
                    category,
                    zone,
                    canEditFirst,
                    canCopyFirst,
                    largeText,
                    "together-combined-icon-${pair.recordGroupId}",
                    false,
                    { onEdit(pair.firstEvent.babyId, pair.firstEvent) },
                    { onDelete(pair.firstEvent.babyId, pair.firstEvent) },
                    { onCopy(pair.firstEvent.babyId, pair.firstEvent) },
                    { onViewReadOnly(pair.firstEvent.babyId, pair.firstEvent) },
                )
                HorizontalDivider(
                    thickness = 0.75.dp,
                    color = c.hairline,
                )
                TogetherCombinedMemberRow(
                    secondBabyName,
                    pair.secondEvent,
                    category,
                    zone,
                    canEditSecond,
                    canCopySecond,
                    largeText,
                    null,
                    true,
                    { onEdit(pair.secondEvent.babyId, pair.secondEvent) },
                    { onDelete(pair.secondEvent.babyId, pair.secondEvent) },
                    { onCopy(pair.secondEvent.babyId, pair.secondEvent) },
                    { onViewReadOnly(pair.secondEvent.babyId, pair.secondEvent) },
                )
            }
        }
    }
}

// One event row of the combined timeline: title line, summary, note and the edit, copy and delete menu.
@Composable
private fun TogetherCombinedMemberRow(
    recordName: String,
    event: CloudEvent,
    category: CareCategory,
    zoneId: ZoneId,
    canEdit: Boolean,
    canCopy: Boolean,
    stacked: Boolean,
    groupTag: String? = null,
    showSpacer: Boolean = false,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCopy: () -> Unit,
    onOpen: () -> Unit,
) {
    val colors = BabyLogTheme.colors
    val tone = colors.tone(category)
    // Rows the user cannot edit carry a read-only pill.
    val status = if (!canEdit) "仅查看" else null
    // Keyed on the event id, so an open menu does not carry over when this slot shows another
    // event.
    val openMenu = remember(event.id) { mutableStateOf(false) }
    val editDescription = if (canEdit) "编辑${recordName}记录" else "查看${recordName}记录"
    // A long press opens the menu only when it would hold at least one item.
    val hasMenu = canEdit || canCopy
    // Accessibility actions mirror the menu items in the same order, so screen-reader users reach
    // them without a long press.
    val rowActions = buildList {
        if (canEdit) add(CustomAccessibilityAction("编辑") { onEdit(); true })
        if (canCopy) add(CustomAccessibilityAction("复制到新记录") { onCopy(); true })
        if (canEdit) add(CustomAccessibilityAction("删除") { onDelete(); true })
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("cloud-event-${event.id}")
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .then(if (canEdit) Modifier.testTag("cloud-edit-${event.id}") else Modifier)
                .combinedClickable(
                    onClickLabel = editDescription,
                    role = Role.Button,
                    onLongClickLabel = if (hasMenu) "更多操作" else null,
                    onLongClick = if (hasMenu) { { openMenu.value = true } } else null,
                    onClick = if (canEdit) onEdit else onOpen,
                )
                .semantics { customActions = rowActions }
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The stacked layout, used at large font scales, puts name, time, pill and icon on one
            // line with the summary below on up to two lines. The side-by-side layout caps the
            // name at 96 dp so the summary keeps the remaining width.
            if (stacked) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(category.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tone.strong)
                    Text(
                        recordName,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.brandAccent,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        ParentDateText.time(event.timestamp, zoneId),
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.secondaryText,
                    )
                    status?.let { StatusPill(it, modifier = Modifier.testTag("timeline-status-${event.id}")) }
                    when {
                        groupTag != null -> Icon(Icons.Rounded.Group, contentDescription = null, modifier = Modifier.size(16.dp).testTag(groupTag), tint = tone.strong)
                        showSpacer -> Spacer(Modifier.size(16.dp))
                    }
                }
                Text(
                    text = event.compactTimelineSummary(),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(category.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tone.strong)
                    Text(
                        recordName,
                        modifier = Modifier.widthIn(max = 96.dp),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.brandAccent,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        event.compactTimelineSummary(),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        ParentDateText.time(event.timestamp, zoneId),
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.secondaryText,
                    )
                    status?.let { StatusPill(it, modifier = Modifier.testTag("timeline-status-${event.id}")) }
                    when {
                        groupTag != null -> Icon(Icons.Rounded.Group, contentDescription = null, modifier = Modifier.size(16.dp).testTag(groupTag), tint = tone.strong)
                        showSpacer -> Spacer(Modifier.size(16.dp))
                    }
                }
            }
            // A missing or blank note draws nothing.
            event.notes?.takeIf { it.isNotBlank() }?.let { note ->
                Text(
                    note,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.secondaryText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // The menu sits in the same Box as the row, so it opens anchored to this row.
        androidx.compose.material3.DropdownMenu(
            expanded = openMenu.value,
            onDismissRequest = { openMenu.value = false },
        ) {
            if (canEdit) androidx.compose.material3.DropdownMenuItem(text = { Text("编辑") }, onClick = { openMenu.value = false; onEdit() })
            if (canCopy) androidx.compose.material3.DropdownMenuItem(text = { Text("复制到新记录") }, modifier = Modifier.testTag("cloud-copy-${event.id}"), onClick = { openMenu.value = false; onCopy() })
            if (canEdit) androidx.compose.material3.DropdownMenuItem(text = { Text("删除", color = colors.danger) }, modifier = Modifier.testTag("cloud-delete-${event.id}"), onClick = { openMenu.value = false; onDelete() })
        }
    }
}

/**
 * Draws one group for a single baby in one of three forms. A sleep group becomes an event card
 * with a sleep bar, and its nested groups are drawn recursively inside it with isNested true and
 * isRoot false, which also hides their time. A group of several events becomes a session card
 * listing each one, and a group of one event is a plain event card.
 */
@Composable
internal fun TogetherScopedGroupCard(
    babyId: String,
    babyName: String,
    group: TimelineGroup,
    selectedDay: LocalDate,
    zone: ZoneId,
    canEditEvent: (CloudEvent) -> Boolean,
    canCopyEvent: (CloudEvent) -> Boolean,
    onEdit: (CloudEvent) -> Unit,
    onDelete: (CloudEvent) -> Unit,
    onCopy: (CloudEvent) -> Unit,
    onViewReadOnly: (CloudEvent) -> Unit,
    isNested: Boolean = false,
    isRoot: Boolean = true,
) {
    // The group's first event decides the form and supplies the time for the spine.
    val event = group.first

    // Sleep is matched on the raw type string "sleep".
    if (event.type == "sleep") {
        val tone = BabyLogTheme.colors.tone(CareCategory.SLEEP)
        TogetherScopedEventCard(
            title = event.displayTitle(),
            subtitle = babyName,
            event = event,
            date = selectedDay,
            zoneId = zone,
            canEdit = canEditEvent(event),
            canCopy = canCopyEvent(event),
            onEdit = { onEdit(event) },
            onDelete = { onDelete(event) },
            onCopy = { onCopy(event) },
            onView = { onViewReadOnly(event) },
            hideTime = isNested,
            leading = {
                val sleepStart = text(event.data, "sleep_start")?.let { parseCloudInstant(it) } ?: event.timestamp
                val sleepEnd = text(event.data, "sleep_end")?.let { parseCloudInstant(it) }
                val actualDuration = (event.data["actual_duration_min"] as? JsonPrimitive)?.intOrNull
                    ?: sleepEnd?.let { Duration.between(sleepStart, it).toMinutes().toInt() }
                val isPrevDay = sleepStart.atZone(zone).toLocalDate().isBefore(selectedDay)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(CareCategory.SLEEP.icon, null, modifier = Modifier.size(16.dp), tint = tone.strong)
                    // No end means the sleep is still running. Otherwise the duration comes from
                    // actual_duration_min or, failing that, from start to end, so 22:10 to 06:40
                    // gives 510 minutes.
                    val title = if (sleepEnd == null) "开始睡觉" else "睡了 ${durationText(actualDuration ?: 0)}"
                    Text(title, style = MaterialTheme.typography.titleSmall, color = tone.strong, modifier = Modifier.weight(1f))
                    // Marks a sleep that began before the selected day, such as one started the
                    // evening before.
                    if (isPrevDay) {
                        StatusPill("← 昨日", Modifier, tone.strong, BabyLogTheme.colors.cardSurface)
                    }
                }
                Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(4.dp).background(tone.tint, CircleShape))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        ParentDateText.time(sleepStart, zone),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // An open sleep shows an in-progress label in place of the end time.
                    Text(
                        sleepEnd?.let { ParentDateText.time(it, zone) } ?: "进行中",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            },
        ) {
            // Nested groups are passed as the card's trailing content, so they draw inside the
            // sleep card below the bar.
            group.nested.forEach { nestedGroup ->
                TogetherScopedGroupCard(
                    babyId = babyId,
                    babyName = babyName,
                    group = nestedGroup,
                    selectedDay = selectedDay,
                    zone = zone,
                    canEditEvent = canEditEvent,
                    canCopyEvent = canCopyEvent,
                    onEdit = onEdit,
                    onDelete = onDelete,
                    onCopy = onCopy,
                    onViewReadOnly = onViewReadOnly,
                    isNested = true,
                    isRoot = false
                )
            }
        }
    } else {
        // Several events in one group form a session card with a count header, tinted in the feed
        // tone.
        if (group.events.size > 1) {
            val colors = BabyLogTheme.colors
            val tone = colors.tone(CareCategory.FEED)
            val density = LocalDensity.current
            val fontScale = density.fontScale
            // Large font scales show the time above the card instead of the side spine
            val useCompactSpine = fontScale >= 1.3f
            
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Time spine
                if (!isNested && !useCompactSpine) {
                    TogetherTimeSpine(label = ParentDateText.time(event.timestamp, zone), color = tone.tint)
                }
                // Content column fills the remaining space
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Nested session cards show no time at all, neither a spine nor a header line.
                    if (!isNested && useCompactSpine) {
                        Text(
                            ParentDateText.time(event.timestamp, zone),
                            style = MaterialTheme.typography.labelMedium,
                            color = colors.secondaryText,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(start = 4.dp, top = 8.dp)
                        )
                    }
                    BabyLogCard(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("timeline-session-${event.id}"),
                        borderColor = tone.tint,
                        padding = PaddingValues(10.dp),
                        surface = tone.soft,
                    ) {
                        // A short warning-coloured bar is drawn above the events for a card
                        // flagged both root and nested, and below them for a root that is not
                        // nested. With the default flags only the lower bar appears.
                        if (isRoot && isNested) {
                            Box(modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(bottom = 4.dp)
                                .width(24.dp).height(3.dp)
                                .background(colors.warning, CircleShape)
                            )
                        }
                        
                        // A blank baby name falls back to a fixed label.
                        Text(
                            text = "${babyName.ifBlank { "宝宝" }} · ${togetherRecordKindLabel(group.first.type)} · ${group.events.size} 次",
                            style = MaterialTheme.typography.labelLarge,
                            color = colors.secondaryText,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                        )
                        
                        // Line items get edit, copy and read-only callbacks, but no delete.
                        group.events.forEachIndexed { index, event ->
                            // Index counted from the end of the list
                            val reversedIndex = group.events.size - 1 - index
                            // The line item prints total - index, so the numbers run 1, 2, 3 in
                            // list order: with three events, position 0 has reversedIndex 2 and
                            // shows 3 - 2 = 1.
                            TogetherEventLineItem(
                                event = event,
                                zone = zone,
                                index = reversedIndex,
                                total = group.events.size,
                                canEdit = canEditEvent(event),
                                canCopy = canCopyEvent(event),
                                onEdit = { onEdit(event) },
                                onCopy = { onCopy(event) },
                                onViewReadOnly = { onViewReadOnly(event) }
                            )
                        }
                        
                        if (isRoot && !isNested) {
                            Box(modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(bottom = 8.dp)
                                .width(24.dp).height(3.dp)
                                .background(colors.warning, CircleShape)
                            )
                        }
                    }
                }
            }
        } else {
            // A single event gets a plain card; nested ones hide their time.
            val canEdit = canEditEvent(event)
            val canCopy = canCopyEvent(event)
            TogetherScopedEventCard(
                title = event.displayTitle(),
                subtitle = babyName,
                event = event,
                date = selectedDay,
                zoneId = zone,
                canEdit = canEdit,
                canCopy = canCopy,
                onEdit = { onEdit(event) },
                onDelete = { onDelete(event) },
                onCopy = { onCopy(event) },
                onView = { onViewReadOnly(event) },
                hideTime = isNested,
            )
        }
    }
}

/**
 * Timeline card for a shared event. Editing, copying and deleting are offered through an
 * overflow menu and as accessibility actions.
 */
@Composable
fun TogetherScopedEventCard(
    title: String,
    subtitle: String,
    event: CloudEvent,
    date: LocalDate,
    zoneId: ZoneId,
    canEdit: Boolean,
    canCopy: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCopy: () -> Unit,
    onView: () -> Unit,
    hideTime: Boolean = false,
    compact: Boolean = false,
    showMenu: Boolean = true,
    leading: @Composable (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null
) {
    // Keyed on the event id, so an open menu closes when the card is reused for another event.
    var menu by remember(event.id) { mutableStateOf(false) }
    val colors = BabyLogTheme.colors
    val category = event.careCategory()
    val tone = colors.tone(category)
    val moreActionsDescription = "\u66f4\u591a\u64cd\u4f5c"
    val editOrViewDescription = if (canEdit) "\u7f16\u8f91\u8bb0\u5f55" else "\u67e5\u770b\u8bb0\u5f55"
    val readOnlySubtitle = if (canEdit) null else "\u4ec5\u67e5\u770b"
    // The long-press menu and its label exist only when edit or copy is allowed.
    val hasActions = canEdit || canCopy
    val fontScale = LocalDensity.current.fontScale
    // Font scales of 1.3 or more move the time from the spine to a line above the card.
    val compactTypography = fontScale >= 1.3f
    // Accessibility actions follow the menu's order and conditions.
    val customActions = buildList {
        if (canEdit) add(CustomAccessibilityAction("\u7f16\u8f91") { onEdit(); true })
        if (canCopy) add(CustomAccessibilityAction("\u590d\u5236\u5230\u65b0\u8bb0\u5f55") { onCopy(); true })
        if (canEdit) add(CustomAccessibilityAction("\u5220\u9664") { onDelete(); true })
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .testTag("cloud-event-${event.id}"),
        horizontalArrangement = Arrangement.Start
    ) {
        // hideTime and compact remove the time entirely; otherwise the font scale picks the spine
        // or the header line.
        if (!hideTime && !compact && !compactTypography) {
            TogetherTimeSpine(ParentDateText.time(event.timestamp, zoneId), tone.tint)
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxWidth()) {
                // With large fonts the time sits above the card instead of in the spine.
                if (!hideTime && !compact && compactTypography) {
                    Text(
                        ParentDateText.time(event.timestamp, zoneId),
                        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                        color = colors.secondaryText,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // When leading content is supplied, the card gets no edit tag.
                val cardModifier = Modifier
                    .let { if (compact) it else it.padding(vertical = 4.dp).heightIn(min = 48.dp) }
                    .then(if (canEdit && leading == null) Modifier.testTag("cloud-edit-${event.id}") else Modifier)
                    .semantics { this.customActions = customActions }
                // Compact cards skip the vertical padding and the 48 dp minimum height. Feed,
                // solid food, water and sleep get the soft surface, and a tap edits when allowed
                // and otherwise calls onView.
                BabyLogCard(
                    modifier = cardModifier,
                    borderColor = tone.tint,
                    padding = if (compact) {
                        PaddingValues(horizontal = 4.dp, vertical = 7.dp)
                    } else {
                        PaddingValues(12.dp)
                    },
                    surface = if (category == CareCategory.FEED || category == CareCategory.SOLID_FOOD || category == CareCategory.WATER || category == CareCategory.SLEEP) tone.soft else colors.cardSurface,
                    onClick = if (canEdit) onEdit else onView,
                    contentDescription = editOrViewDescription,
                    onLongClick = if (hasActions) { { menu = true } } else null,
                    longClickLabel = if (hasActions) moreActionsDescription else null,
                ) {
                    Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = tone.strong)
                    Text(subtitle, style = MaterialTheme.typography.labelSmall, color = colors.secondaryText)
                    readOnlySubtitle?.let {
                        Text(it, color = colors.secondaryText, style = MaterialTheme.typography.labelSmall)
                    }
                    // Caller slots draw inside the card after the title lines, leading first and
                    // then trailing; the sleep card uses them for its bar and its nested groups.
                    leading?.invoke()
                    trailing?.invoke()
                }
            }
            // Placed in the Box beside the column, so the menu anchors to this card.
            DropdownMenu(menu, { menu = false }) {
                if (canEdit) {
                    DropdownMenuItem(text = { Text("\u7f16\u8f91") }, onClick = { menu = false; onEdit() })
                }
                if (canCopy) {
                    DropdownMenuItem(text = { Text("\u590d\u5236\u5230\u65b0\u8bb0\u5f55") }, onClick = { menu = false; onCopy() }, modifier = Modifier.testTag("cloud-copy-${event.id}"))
                }
                if (canEdit) {
                    DropdownMenuItem(text = { Text("\u5220\u9664") }, onClick = { menu = false; onDelete() }, modifier = Modifier.testTag("cloud-delete-${event.id}"))
                }
            }
        }
    }
}

private fun readScopedEventFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeScopedEventFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A 52 dp column holding the time label, a 7 dp dot in the given colour, and a 1 dp hairline that
 * takes all the remaining height. The fill works because callers size their Row with
 * IntrinsicSize.Min, so the line reaches the bottom of the card beside it.
 */
@Composable
private fun TogetherTimeSpine(label: String, color: Color) {
    Column(
        modifier = Modifier.width(52.dp).fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
        Box(Modifier.padding(vertical = 4.dp).size(7.dp).background(color, CircleShape))
        Box(
            Modifier
                .width(1.dp)
                .weight(1f)
                .background(BabyLogTheme.colors.hairline),
        )
    }
}

internal fun readTimelineState(state: State<TogetherTimelineUiState>): TogetherTimelineUiState = state.value

private fun writeTimelineInstant(state: MutableState<Instant>, value: Instant) {
    state.value = value
}

private fun writeEditorRequest(state: MutableState<TogetherScopedEditorRequest?>, value: TogetherScopedEditorRequest?) {
    state.value = value
}

internal fun writeSelectedPairFirst(state: MutableState<Pair<String, CloudEvent>?>, value: Pair<String, CloudEvent>?) {
    state.value = value
}

internal fun writeSelectedPairSecond(state: MutableState<Pair<String, CloudEvent>?>, value: Pair<String, CloudEvent>?) {
    state.value = value
}

/** One event of a session card: its time and summary; a tap edits it or shows it read-only. */
@Composable
private fun TogetherEventLineItem(
    event: CloudEvent,
    zone: ZoneId,
    index: Int,
    total: Int,
    canEdit: Boolean,
    canCopy: Boolean,
    onEdit: () -> Unit,
    onCopy: () -> Unit,
    onViewReadOnly: () -> Unit,
) {
    // Keeps a 48 dp minimum touch height; tapping the row edits when allowed and otherwise opens
    // the read-only view.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = if (canEdit) onEdit else onViewReadOnly)
            .testTag("cloud-event-${event.id}").padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("${total - index}. ${ParentDateText.time(event.timestamp, zone)} · ${event.compactTimelineSummary()}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        // Copy appears as an inline button here instead of in a menu.
        if (canCopy) TextButton(onClick = onCopy) { Text("复制") }
    }
}

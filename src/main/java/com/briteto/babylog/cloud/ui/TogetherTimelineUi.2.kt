package com.briteto.babylog.cloud.ui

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
import androidx.compose.material3.SnackbarHostState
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
import com.briteto.babylog.cloud.model.CloudEvent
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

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
    val timelineState by timelineController.state.collectAsStateWithLifecycle()
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    val babiesById = remember(state.babies, timelineState.babies) {
        buildMap {
            state.babies.forEach { put(it.id, it) }
            // Timeline profiles are put last, so they replace the cloud profile with the same id.
            timelineState.babies.values.forEach { day -> day.baby?.let { put(it.id, it) } }
        }
    }
    val baby1 = babiesById[session.firstBabyId]
    val baby2 = babiesById[session.secondBabyId]
    // Both session babies must be known before anything below runs. Until then, only a spinner is
    // shown.
    if (baby1 == null || baby2 == null) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        return
    }

    // The timeline profile wins over the map entry. getValue throws for an id found in neither.
    fun effectiveProfileFor(babyId: String): CloudBaby =
        timelineState.babies[babyId]?.baby ?: babiesById.getValue(babyId)

    // The together role wins; with neither role present, the result is an empty string.
    fun effectiveRoleFor(babyId: String): String =
        togetherState.babies[babyId]?.role ?: timelineState.babies[babyId]?.role.orEmpty()

    // Only babies of this session can be edited, and only under a role that may write the event.
    fun canEdit(babyId: String, event: CloudEvent): Boolean =
        babyId in session.babyIds &&
            canEditTogetherEvent(effectiveRoleFor(babyId), effectiveProfileFor(babyId), session.identity.userId, event)

    fun showNotice(message: String) {
        snackbarScope.launch { snackbar.showSnackbar(message) }
    }

    val context = LocalContext.current.applicationContext
    val privacyState = (context as? BabyLogApplication)?.widgetCoordinator?.privacySettings?.collectAsStateWithLifecycle()
    val hideBabyName = privacyState?.value?.hideBabyName == true
    // These names ignore the hide-name privacy setting. They are used for filter labels and the
    // read-only dialog title.
    val defaultNames = remember(baby1.id, baby1.name, baby2.id, baby2.name) {
        togetherBabyDisplayNames(baby1, baby2)
    }
    // These names honour the hide-name setting and are used only for the editor title.
    val displayNames = remember(baby1.id, baby1.name, baby2.id, baby2.name, hideBabyName) {
        togetherBabyDisplayNames(baby1, baby2, hideBabyName)
    }
    val baby1Name = defaultNames.getValue(baby1.id)
    val baby2Name = defaultNames.getValue(baby2.id)
    // Each new session ensures its selected day is loaded.
    LaunchedEffect(session.sessionToken) { timelineController.ensureSelectedDayLoaded(zone) }
    // Restarted for each session. The ticker below updates it every 30 s, so the time-dependent
    // presentation refreshes without user input.
    val timeNow = remember(session.sessionToken) { mutableStateOf(Instant.now()) }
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
    val presentation = remember(
        session.sessionToken,
        timelineState,
        babiesById,
        zone,
        timeNow.value.epochSecond / 30L,
    ) { timelineController.cachedPresentation(session, timelineState, babiesById, zone, timeNow.value) }
    val activeLoading =
        when (scopeFilter) {
            // An error counts as settled. Without that, a failed load would leave the spinner
            // running. Both babies must be settled for the selected day.
            TogetherTimelineScopeFilter.All ->
                state1.loading ||
                    state2.loading ||
                    !(
                        (state1.isLoadedFor(selectedDate, zone) || state1.error != null) &&
                            (state2.isLoadedFor(selectedDate, zone) || state2.error != null)
                        )
            is TogetherTimelineScopeFilter.Single -> {
                // A baby with no state yet counts as not loaded, so this reports loading.
                val selectedState = timelineState.babies[scopeFilter.babyId] ?: TogetherBabyDayState(scopeFilter.babyId)
                selectedState.loading || (
                    !selectedState.isLoadedFor(selectedDate, zone) && selectedState.error == null
                )
            }
        }
    // The pull indicator also spins while any together-level load runs.
    val refreshing = activeLoading || togetherState.anyLoading
    val pullRefresh = rememberPullRefresh(refreshing) { timelineController.refreshSelectedDay(zone) }
    val showDatePicker = remember(session.sessionToken) { mutableStateOf(false) }
    val editingEvent = remember(session.sessionToken) { mutableStateOf<TogetherScopedEditorRequest?>(null) }
    // Saved across recreation. It is bumped by date swipes and is part of the editor key, so
    // navigating to another date gives the editor a fresh instance.
    val dateNavigationRevision = rememberSaveable(session.sessionToken) { mutableStateOf(0L) }
    val deleteEvent = remember(session.sessionToken) { mutableStateOf<Pair<String, CloudEvent>?>(null) }
    val deleting = remember(session.sessionToken) { mutableStateOf(false) }
    val detailEvent = remember(session.sessionToken) { mutableStateOf<Pair<String, CloudEvent>?>(null) }
    // Any open dialog counts as a blocking overlay, and the caller is told whenever that changes.
    val hasBlockingOverlay = showDatePicker.value ||
        editingEvent.value != null ||
        deleteEvent.value != null ||
        detailEvent.value != null
    LaunchedEffect(hasBlockingOverlay) { onOverlayChanged(hasBlockingOverlay) }
    // Reports no overlay when the tab leaves composition, so the caller is not left blocked.
    DisposableEffect(Unit) { onDispose { onOverlayChanged(false) } }
    val haptics = rememberHaptics()
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // All counts flat items, while Single counts groups. The header count is added separately.
    val itemCount = when (presentation) {
        is TogetherTimelinePresentation.All -> presentation.value.items.size
        is TogetherTimelinePresentation.Single -> presentation.value.groups.size
        null -> 0
    }
    val dateOnlyHeaderCount = when (presentation) {
        is TogetherTimelinePresentation.All -> if (presentation.value.dateOnly.isEmpty()) 0 else 1
        is TogetherTimelinePresentation.Single -> if (presentation.value.projection.dateOnly.isEmpty()) 0 else 1
        null -> 0
    }
    // The summary is a list row only in Single scope with list mode.
    val summaryHeaderCount =
        if (
            presentation is TogetherTimelinePresentation.Single &&
            presentation.value.summaryText != null &&
            timelineState.singleDisplayMode == "list"
        ) 1 else 0
    val headerCount = summaryHeaderCount + dateOnlyHeaderCount
    val isDayDistribution =
        scopeFilter is TogetherTimelineScopeFilter.Single && timelineState.singleDisplayMode == "day"
    val positionKey = remember(
        session.sessionToken,
        selectedDate,
        scopeFilter,
        timelineState.singleCategoryFilterName,
    ) { "${session.sessionToken}:$selectedDate:$scopeFilter:${timelineState.singleCategoryFilterName}" }
    // Saved per session, date, scope and category filter. A change to any of them resets the flag,
    // so the list is positioned again.
    val positioned = rememberSaveable(positionKey) { mutableStateOf(false) }
    // Day-distribution mode always starts at the top when the date or mode changes.
    LaunchedEffect(isDayDistribution, selectedDate) {
        if (isDayDistribution) listState.scrollToItem(0)
    }
    // Once loaded, today's list is positioned at its last entry; other days start at the top.
    LaunchedEffect(activeLoading, itemCount, isDayDistribution, positioned.value) {
        // Runs only after loading settles, and at most once per positionKey. Day-distribution mode
        // is handled by the effect above.
        if (activeLoading || positioned.value || isDayDistribution) return@LaunchedEffect
        listState.scrollToItem(0)
        if (selectedDate != today || itemCount <= 0) {
            positioned.value = true
            return@LaunchedEffect
        }
        // Waits one frame so layoutInfo reflects the scroll to the top and the freshly loaded rows
        // before it is measured.
        withFrameNanos { }
        // Headers come before the items in the list, so the last row's index counts them. With a
        // summary header, a date-only header and 5 items, lastIndex is 1 + 1 + 5 - 1 = 6.
        val lastIndex = (headerCount + itemCount - 1).coerceAtLeast(0)
        val layoutInfo = listState.layoutInfo
        val lastItem = layoutInfo.visibleItemsInfo.firstOrNull { it.index == lastIndex }
        // If the last row already ends at least 8 px above the viewport bottom, everything fits
        // and the list stays at the top.
        if (lastItem != null && lastItem.offset + lastItem.size <= layoutInfo.viewportSize.height - 8) {
            positioned.value = true
            return@LaunchedEffect
        }
        // The list cannot scroll past its end, so this leaves the last row at the bottom. The top
        // visible row may then be cut off.
        listState.scrollToItem(lastIndex)
        val firstItem = listState.layoutInfo.visibleItemsInfo.firstOrNull()
        // A negative offset means the top row is partly hidden. Scrolling to its index aligns it
        // with the top edge.
        if (firstItem != null && firstItem.offset < 0) {
            listState.scrollToItem(firstItem.index)
        }
        positioned.value = true
    }
    // 0 is both babies, 1 the first and 2 the second. Any single id other than the second baby's
    // maps to 1.
    val selectedScopeIndex = when (scopeFilter) {
        TogetherTimelineScopeFilter.All -> 0
        is TogetherTimelineScopeFilter.Single -> if (scopeFilter.babyId == baby2.id) 2 else 1
    }
    @Composable
    fun TimelinePresentationList(dayMode: Boolean) {
        val listData = when (val value = presentation) {
            is TogetherTimelinePresentation.All ->
                TimelineListData(
                    mainCount = value.value.items.size,
                    summaryOnlyCount = value.value.dateOnly.size,
                    emptyMessage = value.value.message,
                )
            is TogetherTimelinePresentation.Single -> {
                val emptyMessage = value.value.message
                TimelineListData(
                    mainCount = value.value.groups.size,
                    summaryOnlyCount = value.value.projection.dateOnly.size,
                    emptyMessage = emptyMessage,
                    readOnly = value.value.readOnly,
                    shieldDetailsByDefault = value.value.shieldDetailsByDefault,
                    shieldPrivacyTitleByDefault = value.value.shieldPrivacyTitleByDefault,
                    allowExplicitDetailReveal = value.value.allowExplicitDetailReveal,
                    singleScopeProjection = value.value.projection,
                    summaryText = value.value.summaryText,
                    summaryStat = value.value.summaryStat,
                    mode = value.value.mode,
                )
            }
            null -> null
        }
        AccessibleTimelineList(
            listData = listData,
            emptyTitle = if (dayMode) "暂无时间线记录" else null,
            listState = listState,
            canEdit = { babyId, event -> canEdit(babyId, event) },
            effectiveRoleLabel = { babyId -> effectiveRoleFor(babyId) },
            onReadOnly = { babyId, event ->
                detailEvent.value = defaultNames.getValue(babyId) to event
            },
            onEdit = { babyId, event ->
                if (
                    canEdit(babyId, event) &&
                    babyId in session.babyIds
                ) {
                    editingEvent.value = TogetherScopedEditorRequest(
                        babyId = babyId,
                        recordKind = event.type,
                        original = event
                    )
                }
            },
            onDelete = { babyId, event ->
                if (
                    canEdit(babyId, event) &&
                    babyId in session.babyIds
                ) {
                    deleteEvent.value = babyId to event
                }
            },
            onModeChange = if (dayMode) {
                { mode -> timelineController.setSingleDisplayMode(mode) }
            } else null,
            direction = Arrangement.Top,
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .timelineSingleHorizontalSwipeOffset(
                    scopeFilter = scopeFilter,
                    selectedDate = selectedDate,
                    today = today,
                    zone = zone,
                    enabled = dayMode,
                    dateNavigationRevision = dateNavigationRevision,
                    timelineController = timelineController,
                ),
        )
    }
    RefreshableBox(pullRefresh.refreshing, pullRefresh.start, Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The date card appears only in All scope. Single scope moves between dates by swiping
            // the list.
            if (scopeFilter == TogetherTimelineScopeFilter.All) TogetherRecordingDateCard(
                selectedDate = selectedDate,
                today = today,
                zone = zone,
                refreshing = activeLoading,
                timelineController = timelineController,
                onPick = { showDatePicker.value = true },
                horizontalSwipeRevision = dateNavigationRevision.value,
            )
            TogetherSingleBabyFilterControls(
                session = session,
                babiesById = babiesById,
                namesById = defaultNames,
                filter = scopeFilter,
                selectedIndex = selectedScopeIndex,
                baby1Name = baby1Name,
                baby2Name = baby2Name,
                selectedDate = selectedDate,
                today = today,
                sessionToken = session.sessionToken,
                horizontalSwipeRevision = dateNavigationRevision.value,
                timelineController = timelineController,
            )
            TimelinePresentationList(dayMode = isDayDistribution)
        }
    }
    if (showDatePicker.value) {
        // The picker works in UTC-midnight millis, so today is converted the same way. The limit
        // then compares whole days rather than local instants.
        val todayUtc = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = selectedDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            selectableDates = object : SelectableDates {
                // Days after today cannot be picked.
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
                            // Read back through UTC, not the local zone. In a zone west of UTC,
                            // local conversion would turn the picked midnight into the previous
                            // day.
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
    editingEvent.value?.let { request ->
        if (request.babyId !in session.babyIds) {
            LaunchedEffect(request) { editingEvent.value = null }
            return@let
        }
        val assignedProfile = effectiveProfileFor(request.babyId)
        // With no together state for this baby, one is built from the role and profile known here.
        val babyState = togetherState.babies[request.babyId] ?: TogetherBabyState(
            babyId = request.babyId,
            role = effectiveRoleFor(request.babyId),
            homeTrackingEnabled = HomeTrackingPolicy.enabled(assignedProfile.raw),
            diaperScope = assignedProfile.diaperScope,
        )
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
                    // The model is given the saved event before the success feedback is shown.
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
    // Opened only from the read-only path, so the dialog offers nothing but Close.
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
                    StatusPill("当前身份仅可查看")
                }
            },
        )
    }
}

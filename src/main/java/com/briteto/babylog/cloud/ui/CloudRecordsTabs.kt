/*
 * Renders the home and timeline screens of the cloud records area, along with the small pieces
 * they share. HomeTab builds a status snapshot, the tracking set, the food stage and the
 * nursing-shortcut visibility from CloudState and the view model, then passes them to
 * HomeTabBoxContent. The feed, sleep and diaper cards turn those statuses into StatusCard values
 * whose actions call back into RecordActions. TimelineTab keeps the chosen day, mode, order and
 * filter and asks the view model to load that day. It ignores loaded data that belongs to another
 * day, baby or selection version. DayDistribution and goLatest share the list's LazyListState and
 * group indices, so list positions count headerCount rows before the first group.
 */
package com.briteto.babylog.cloud.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.CustomAccessibilityAction
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.PullRefresh
import com.briteto.babylog.ui.RefreshableBox
import com.briteto.babylog.ui.rememberPullRefresh
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.cloud.food.foodStage
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.cloud.records.editorKind
import com.briteto.babylog.telemetry.TelemetryEntry
import com.briteto.babylog.telemetry.ui.TelemetryEntryHandle
import com.briteto.babylog.telemetry.ui.rememberTelemetryEntry
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.StatusAction
import com.briteto.babylog.ui.StatusCard
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * The selected baby's day at a glance: the header, the feeding, sleep and diaper cards, the
 * quick-record tiles and the next vaccine plan. The clock ticks every 30 seconds so the elapsed
 * times stay current.
 */
@Composable
internal fun HomeTab(
    model: CloudViewModel,
    state: CloudState,
    work: CloudWorkUiState,
    baby: CloudBaby,
    actions: RecordActions,
    flash: Pair<String, Int>?,
) {
    // The zone is captured once, so a device time-zone change only takes effect after HomeTab
    // leaves and re-enters composition.
    val zone = remember { ZoneId.systemDefault() }
    // Holding now in state means each tick recomposes everything derived from it: the status, the
    // food stage and the nursing-shortcut decision.
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, the loop starts once per entry into composition and is cancelled when HomeTab
    // leaves it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            // The new value is whatever homeClock returns for the previous and the current
            // instant, not the wall clock directly.
            now = homeClock(now, Instant.now())
        }
    }
    val timerState = model.timer.collectAsStateWithLifecycle()
    // Keyed on birthDate, this recomputes only when the birth date changes. Without a birth date
    // it falls back to today, while homeStatus and the cards receive the nullable value instead.
    val birth = remember(baby.birthDate) { baby.birthOrNull() ?: LocalDate.now(zone) }
    // The window start is loadedFrom when set, otherwise the earliest loaded event's timestamp,
    // and null when no events are loaded.
    val status = homeStatus(
        baby.id, state.events, now, zone, baby.birthOrNull(), state.hasMore,
        state.loadedFrom ?: state.events.minOfOrNull { it.timestamp }, state.openSleep, state.openSleepKnown,
    )
    // Recomputed only when the baby's raw data changes.
    val trackingTypes = remember(baby.raw) { HomeTrackingPolicy.enabled(baby.raw) }
    // Only records whose editor kind is "solid" feed the food stage.
    val stage = foodStage(baby, state.events.filter { it.editorKind() == "solid" }, now, zone)
    val months = stage.months ?: 0L
    // Food shows only when feeding is tracked. With no stage start, 5 months hides it and 6 months
    // shows it. Any stage start shows it at any age, and an unknown age counts as 0 months.
    val showFood = "feeding" in trackingTypes && (months >= 6 || stage.start != null)
    val context = LocalContext.current
    val shortcutPreferences = remember(context) { context.getSharedPreferences("cloud_home_shortcuts", Context.MODE_PRIVATE) }
    // Without an identity the user id is empty, so the dismissal key is then built from an empty
    // user id and the baby id.
    val userId = model.repository.gateway.identity()?.userId.orEmpty()
    val shortcutKey = NursingShortcutPolicy.dismissalKey(userId, baby.id)
    // Keyed on shortcutKey, so switching baby or account rereads the stored dismissal flag instead
    // of reusing the previous one.
    val shortcutDismissed = remember(shortcutKey) { mutableStateOf(shortcutPreferences.getBoolean(shortcutKey, false)) }
    // The last argument is true once no older history remains to load. A running timer and feeding
    // tracking are passed as booleans.
    val showNursingShortcut = !shortcutDismissed.value && NursingShortcutPolicy.shouldShow(
        stage.months?.toInt(), state.events, timerState.value != null, "feeding" in trackingTypes, now, !state.hasMore,
    )
    // Saveable, so an open record-type picker reopens after recreation.
    val otherRecords = rememberSaveable { mutableStateOf(false) }
    // Card actions are disabled while loading or while verification is required.
    val enabled = !state.loading && !state.requiresVerification
    Box(Modifier.fillMaxSize()) {
        // HomeTabBoxContent returns a lambda that is applied to this BoxScope, and all its
        // arguments are positional, so their order must match its signature. The loading flag is
        // true only while loading with no events yet. The font-scale comparison is passed on as a
        // boolean.
        HomeTabBoxContent(
            remember { mutableStateOf(false) }, baby, birth, state, actions, model, status,
            state.loading && state.events.isEmpty(), timerState, now, state.canWrite, enabled, flash, trackingTypes,
            LocalDensity.current.fontScale >= 1.3f, zone,
            rememberTelemetryEntry(TelemetryEntry.SUPPLEMENTS, baby.id), rememberTelemetryEntry(TelemetryEntry.HOME_RECORD, baby.id),
            showFood, months, showNursingShortcut, shortcutKey, shortcutPreferences, shortcutDismissed, otherRecords,
        )(this)
    }
    // Both paths close the picker; selecting clears it before actions.add starts the editor for
    // the chosen type.
    if (otherRecords.value) {
        RecordTypePicker(
            enabled = state.canWrite,
            onSelect = { type -> otherRecords.value = false; actions.add(type) },
            onDismiss = { otherRecords.value = false },
            trackingTypes = trackingTypes,
            includeSolidFood = showFood,
        )
    }
}

/** The greeting, the baby's name and age, and the switch to another baby. */
@Composable
internal fun HomeHeader(baby: CloudBaby, birth: LocalDate, babyCount: Int, onSwitch: () -> Unit) {
    val colors = BabyLogTheme.colors
    // Read at each composition rather than ticked, so the greeting and age change only when the
    // header recomposes.
    val now = java.time.LocalDateTime.now()
    Column(Modifier.padding(top = 16.dp).testTag("home-header")) {
        Text(homeGreeting(birth, now.toLocalDate(), now.hour), style = MaterialTheme.typography.headlineSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onSwitch, modifier = Modifier.testTag("home-switch-baby")) {
                with(HomeHeaderContent(baby, colors, babyCount)) { invoke() }
            }
            // The age line is left out when babyAgeText returns null.
            babyAgeText(birth, now.toLocalDate())?.let { Text(it, color = colors.secondaryText, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** The pulse counter for [type]'s card after a save, or null when the last save was of another type. */
internal fun flashFor(flash: Pair<String, Int>?, type: String): Int? = flash?.takeIf { it.first == type }?.second

/** Last feeding, today's totals, and the running nursing timer when there is one. */
@Composable
internal fun FeedCard(
    model: CloudViewModel,
    birth: LocalDate?,
    feed: FeedStatus,
    unknown: Boolean,
    todayIncomplete: Boolean,
    loadingEmptyTimeline: Boolean,
    timer: NursingTimerState?,
    now: Instant,
    writable: Boolean,
    enabled: Boolean,
    actions: RecordActions,
    flash: Int?,
    modifier: Modifier = Modifier,
) {
    // While a finish is in flight this holds a non-null id, and the finish action stays disabled.
    val finishing by model.finishingTimerId.collectAsStateWithLifecycle()
    // Today is taken in the system default zone at the current tick.
    val today = now.atZone(ZoneId.systemDefault()).toLocalDate()
    // Checked in order. A running timer wins even when a last feed exists, then an empty loading
    // timeline, then the last feed, then unloaded older history.
    val value = when {
        timer != null -> "亲喂计时中"
        loadingEmptyTimeline -> "读取中"
        feed.last != null -> compactTimeAgo(feed.last, now)
        unknown -> "较早记录未加载"
        else -> "还没有记录"
    }
    StatusCard(
        category = CareCategory.FEED,
        caption = feedCardTitle(feed, birth, today),
        value = value,
        detail = feedCardSecondary(feed, birth, today, todayIncomplete),
        modifier = modifier.testTag("home-feed-card"),
        active = timer != null,
        footnote = timer?.let { "开始于 ${ParentDateText.time(it.startedAt)}" },
        actions = when {
            // A read-only card offers no actions, even while a timer runs.
            !writable -> emptyList()
            timer != null -> listOf(
                StatusAction("查看计时", actions.openTimer, "home-open-timer", enabled),
                StatusAction("结束并保存", actions.finishTimer, "home-finish-timer", enabled && finishing == null),
            )
            else -> listOf(StatusAction("记录喂奶", { actions.add("feeding") }, "home-add-feeding", enabled))
        },
        onClick = actions.showTimeline,
        clickLabel = "查看时间轴",
        flashKey = flash,
    )
}

/** Asleep or awake, since when, and today's sleep; an ongoing sleep can be ended from here. */
@Composable
internal fun SleepCard(
    sleep: SleepStatus,
    sleepUnknown: Boolean,
    unknown: Boolean,
    todayIncomplete: Boolean,
    loadingEmptyTimeline: Boolean,
    now: Instant,
    writable: Boolean,
    enabled: Boolean,
    actions: RecordActions,
    flash: Int?,
    modifier: Modifier = Modifier,
) {
    // Title, primary text, secondary text, meta line and review flag all come from
    // sleepCardPresentation, computed in the system default zone.
    val presentation = sleepCardPresentation(sleep, now, ZoneId.systemDefault(), todayIncomplete)
    val ongoing = sleep.ongoing
    StatusCard(
        category = CareCategory.SLEEP,
        caption = presentation.title,
        value = when {
            // Loading wins. "State unknown" is shown only while no ongoing sleep is known, so a
            // known ongoing sleep overrides the unknown flag.
            loadingEmptyTimeline -> "读取中"
            sleepUnknown && ongoing == null -> "状态未知"
            else -> presentation.primary
        },
        detail = presentation.secondary ?: if (unknown) "较早记录未加载" else "还没有醒来记录",
        modifier = modifier.testTag("home-sleep-card"),
        active = ongoing != null,
        footnote = presentation.meta,
        actions = when {
            !writable -> emptyList()
            // A sleep that needs review offers only a check action, which opens the wake-time
            // chooser instead of waking now.
            ongoing != null && presentation.review -> listOf(StatusAction("核对睡眠", { actions.chooseWake(ongoing) }, "home-review-sleep", enabled))
            ongoing != null -> listOf(
                StatusAction("醒了", { actions.wakeNow(ongoing) }, "home-wake-now", enabled),
                StatusAction("选择时间", { actions.chooseWake(ongoing) }, "home-choose-wake", enabled),
            )
            else -> listOf(StatusAction("记录睡眠", { actions.add("sleep") }, "home-add-sleep", enabled))
        },
        onClick = actions.showTimeline,
        clickLabel = "查看时间轴",
        flashKey = flash,
    )
}

/** Time since the last diaper change, with today's count and anything noted on the last one. */
@Composable
internal fun DiaperIntervalCard(
    event: DiaperStatus,
    status: HomeStatus,
    sleeping: Boolean,
    now: Instant,
    latestSummary: String,
    compact: Boolean,
    modifier: Modifier = Modifier,
    flash: Int? = null,
) {
    val last = event.last
    // Whole hours, truncated: 2 h 59 min gives 2, so the footnote below appears only from 3 full
    // hours while the baby is awake.
    val hours = last?.let { Duration.between(it, now).toHours() }
    // The detail joins up to three parts with " · ". Today's count is dropped when today is
    // incomplete, or in compact mode with zero changes. For example, summary "大便", 2 changes, no
    // flags and not compact gives "大便 · 今日 2 次".
    StatusCard(
        category = CareCategory.DIAPER,
        caption = "上次换尿布",
        value = when {
            last != null -> compactTimeAgo(last, now)
            // Shown only when no last change is known and older records are still unloaded.
            status.diaperUnknown -> "较早记录未加载"
            else -> "还没有记录"
        },
        detail = listOfNotNull(
            latestSummary.takeIf { it.isNotEmpty() },
            if (status.todayIncomplete) null else "今日 ${event.todayChanges} 次".takeUnless { compact && event.todayChanges == 0 },
            event.flags.joinToString("、") { it.label }.takeIf { it.isNotEmpty() },
        ).joinToString(" · ").ifEmpty { "今天还没有换尿布记录" },
        modifier = modifier.testTag("home-diaper-card"),
        active = event.flags.any { it.urgent },
        footnote = "已超过 3 小时，醒来后可以看看".takeIf { !sleeping && hours != null && hours >= 3 },
        flashKey = flash,
    )
}

/**
 * One day of the selected baby's records, as a list or as the day's distribution, filtered by
 * kind. The day, mode, order and filter are kept; mode, order and filter also across launches.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimelineTab(model: CloudViewModel, state: CloudState, work: CloudWorkUiState, baby: CloudBaby, actions: RecordActions) {
    val zone = remember { ZoneId.systemDefault() }
    // Recomputed at each composition, so the day bound moves past midnight on the next
    // recomposition.
    val today = LocalDate.now(zone)
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("cloud_timeline", Context.MODE_PRIVATE) }
    // Stored as ISO text and keyed on baby.id, so switching baby resets the selected day to today.
    val selectedDayText = rememberSaveable(baby.id) { mutableStateOf(today.toString()) }
    // A later day than today, or text that no longer parses, shows today.
    val selectedDay = runCatching { LocalDate.parse(selectedDayText.value) }.getOrNull()?.takeIf { !it.isAfter(today) } ?: today
    // Only the initial value comes from preferences, under "mode", with "list" as the default.
    val displayMode = rememberSaveable { mutableStateOf(preferences.getString("mode", "list") ?: "list") }
    // Starts from the stored "ascending" flag, which TimelineSortMenuItems writes.
    val ascending = rememberSaveable { mutableStateOf(preferences.getBoolean("ascending", false)) }
    val available = remember(baby.raw) { TimelineFilter.availableFor(baby.raw) }
    // The stored name may name a filter unavailable for this baby; normalizedSelection maps it to
    // an available one, while the raw name stays stored.
    val filterName = rememberSaveable { mutableStateOf(preferences.getString("filter", TimelineFilter.ALL.name) ?: TimelineFilter.ALL.name) }
    val filter = TimelineFilter.normalizedSelection(filterName.value, available)
    // Writes the raw name, including on first composition, whenever it changes.
    LaunchedEffect(filterName.value) { preferences.edit().putString("filter", filterName.value).apply() }
    val pickingDate = rememberSaveable { mutableStateOf(false) }
    val dayState = model.dayTimeline.collectAsStateWithLifecycle()
    // The day reloads when it changes and whenever the shared window changes, so edits show at once.
    LaunchedEffect(selectedDay, baby.id, model.repository.selectionVersion, state.events) { model.loadDayTimeline(selectedDay, zone) }
    val day = dayState.value
    // After switching days, dayState still holds the previous day until the reload lands. Treating
    // it as invalid shows loading and no records, rather than the old day under the new label.
    val valid = day.day == selectedDay && day.babyId == baby.id && day.selectionVersion == model.repository.selectionVersion
    val loading = day.loading || !valid
    val complete = valid && day.complete
    // Filtering before projection means the distribution and the groups reflect only the chosen
    // kinds.
    val projected = (if (valid) day.events else emptyList()).filter { filter.includes(it) }
    val projection = projectDayTimeline(projected, selectedDay, zone, Instant.now())
    // Timed entries are reduced to events, keeping the first occurrence of each id.
    val timed = projection.timed.map { it.event }.distinctBy { it.id }
    // asReversed gives the newest-first order without copying the list.
    val groups = timelineGroups(if (ascending.value) timed else timed.asReversed(), selectedDay, zone)
    // A single header row holds the date-only records, and every group's list index is shifted by
    // it.
    val headerCount = if (projection.dateOnly.isNotEmpty()) 1 else 0
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // False while a programmatic scroll to a tapped record is still pending.
    val positioned = remember { mutableStateOf(false) }
    // The indicator follows either loading flag. A pull refreshes the shared state and reloads the
    // shown day.
    val refresh = rememberPullRefresh(loading || state.loading) {
        model.refresh()
        model.loadDayTimeline(selectedDay, zone)
    }
    RefreshableBox(refresh.refreshing, refresh.start, Modifier.fillMaxSize()) {
        TimelineTabBoxContent(
            groups, headerCount, scope, listState, ascending, displayMode, projected, selectedDay, zone, complete, model,
            state, actions, positioned, projection, loading, filter, preferences, valid, refresh, selectedDayText,
            pickingDate, today, available, filterName, dayState,
        )(this)
    }
    if (pickingDate.value) {
        // The picker works in UTC milliseconds, so days are converted at UTC midnight to compare
        // whole calendar days.
        val todayUtc = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = selectedDay.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            selectableDates = object : SelectableDates {
                // Any day up to and including today is selectable, and no later year is offered.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcTimeMillis <= todayUtc
                override fun isSelectableYear(year: Int): Boolean = year <= today.year
            },
        )
        // Confirming converts the millis back at UTC so the same calendar day is stored. A null
        // selection leaves the day unchanged.
        DatePickerDialog(
            onDismissRequest = { pickingDate.value = false },
            confirmButton = {
                TextButton(onClick = {
                    pickingDate.value = false
                    dateState.selectedDateMillis?.let { selectedDayText.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { pickingDate.value = false }) { Text("取消") } },
        ) { DatePicker(dateState) }
    }
}

/**
 * Today and yesterday get a prefix before the short date; other days show their date with the
 * weekday.
 */
@Composable
internal fun SelectedDayLabel(day: LocalDate, today: LocalDate) {
    Text(
        when (day) {
            today -> "今天 · ${ParentDateText.shortDate(day)}"
            today.minusDays(1) -> "昨天 · ${ParentDateText.shortDate(day)}"
            else -> ParentDateText.dayWithWeekday(day)
        },
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
internal fun PreviousDayIcon() = Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, contentDescription = "前一天")

@Composable
internal fun NextDayIcon() = Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = "后一天")

@Composable
internal fun TodayLabel() = Text("今", style = MaterialTheme.typography.labelLarge)

@Composable
internal fun LatestButtonLabel() = Text("回到最新")

/**
 * The description names the order currently in effect, not the order a tap would choose.
 */
@Composable
internal fun TimelineTabSortIcon(ascending: MutableState<Boolean>) =
    Icon(Icons.AutoMirrored.Rounded.Sort, contentDescription = if (ascending.value) "最早在前" else "最新在前")

/** The order of the list, kept across launches, and a refresh. */
@Composable
internal fun TimelineSortMenuItems(
    loading: Boolean,
    refresh: PullRefresh,
    ascending: MutableState<Boolean>,
    preferences: SharedPreferences,
    expanded: MutableState<Boolean>,
) {
    // false lists newest first and true oldest first. A choice is stored under "ascending", the
    // key TimelineTab reads at start, and the current one carries a check mark.
    listOf(false to "最新在前", true to "最早在前").forEach { (value, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                expanded.value = false
                ascending.value = value
                preferences.edit().putBoolean("ascending", value).apply()
            },
            modifier = Modifier.testTag(if (value) "timeline-sort-ascending" else "timeline-sort-descending"),
            trailingIcon = if (ascending.value == value) ({ Icon(Icons.Rounded.Check, contentDescription = null) }) else null,
        )
    }
    // Disabled while loading. The menu closes before the refresh starts.
    DropdownMenuItem(
        text = { Text("刷新") },
        onClick = { expanded.value = false; refresh.start() },
        enabled = !loading,
        modifier = Modifier.testTag("timeline-refresh"),
    )
}

/**
 * The day's distribution. A record tapped there is shown in the list: the view switches back and
 * scrolls to its group.
 */
@Composable
internal fun DayDistribution(
    events: List<CloudEvent>,
    day: LocalDate,
    zone: ZoneId,
    complete: Boolean,
    model: CloudViewModel,
    state: CloudState,
    actions: RecordActions,
    displayMode: MutableState<String>,
    positioned: MutableState<Boolean>,
    groups: List<TimelineGroup>,
    scope: CoroutineScope,
    listState: LazyListState,
    headerCount: Int,
) {
    // A tapped record is looked up among the groups, both directly and inside nested groups.
    DayTimeline(
        events = events,
        day = day,
        zone = zone,
        dayComplete = complete,
        onEvent = { event ->
            val target = groups.indexOfFirst { group -> group.events.any { it.id == event.id } || group.nested.any { n -> n.events.any { it.id == event.id } } }
            if (target < 0) {
                // When the record is not in any group, it opens directly. actions.edit is passed
                // when the view model says it can be reviewed, and actions.review otherwise.
                model.openTimelineEvent(event, if (model.canReviewTimelineEvent(event, state)) actions.edit else actions.review)
            } else {
                // Switches to the list first, so the scroll acts on the list that is about to
                // show.
                displayMode.value = "list"
                positioned.value = false
                // The target is a group index; scrollToTargetItem also receives headerCount.
                // positioned turns true only after the scroll finishes.
                scope.launch { scrollToTargetItem(listState, headerCount, target); positioned.value = true }
            }
        },
        modifier = Modifier.padding(16.dp),
    )
}

/** Scrolls to the newest group: the last in ascending order, the first otherwise. */
internal fun goLatest(scope: CoroutineScope, listState: LazyListState, headerCount: Int, groups: List<TimelineGroup>, ascending: MutableState<Boolean>) {
    // With a header and 5 groups, ascending scrolls to index 1 + 4 = 5; newest first scrolls to
    // index 0, the top of the list.
    scope.launch { listState.animateScrollToItem(if (ascending.value) headerCount + groups.lastIndex else 0) }
}

/**
 * One record on the timeline: its summary, and on a long press (or through accessibility actions)
 * edit, copy to this day, delete and its revision history.
 */
@Composable
internal fun CloudRecordCard(
    record: CloudEvent,
    editable: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCopy: (() -> Unit)?,
    onReview: (() -> Unit)?,
    statusLabel: String? = null,
    hideConnector: Boolean = false,
    content: (@Composable () -> Unit)? = null,
    nestedContent: (@Composable () -> Unit)? = null,
) {
    val menu = remember { mutableStateOf(false) }
    val category = record.careCategory()
    val tone = BabyLogTheme.colors.tone(category)
    // The accessibility actions mirror the dropdown items, in the same order and under the same
    // conditions, and each reports itself handled.
    val custom = buildList {
        if (editable) add(CustomAccessibilityAction("编辑") { onEdit(); true })
        onCopy?.let { copy -> add(CustomAccessibilityAction("复制到这一天") { copy(); true }) }
        if (editable) add(CustomAccessibilityAction("删除") { onDelete(); true })
        onReview?.let { review -> add(CustomAccessibilityAction("修改记录") { review(); true }) }
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("cloud-record-${record.id}"), verticalAlignment = Alignment.Top) {
        // The time column is left out when the connector is hidden.
        if (!hideConnector) {
            Text(ParentDateText.time(record.timestamp), Modifier.width(52.dp).padding(top = 14.dp), style = MaterialTheme.typography.labelMedium)
        }
        Box(Modifier.weight(1f)) {
            BabyLogCard(
                modifier = Modifier.fillMaxWidth(),
                onClick = if (content == null) (onEdit.takeIf { editable } ?: onReview) else null,
                onLongClick = { menu.value = true },
                longClickLabel = "更多操作",
                padding = PaddingValues(12.dp),
            ) {
                with(CloudRecordCardContent(content, editable, record, onEdit, onReview, menu, custom, nestedContent, statusLabel, category, tone, hideConnector)) { invoke() }
            }
            // Every item closes the menu before running its action.
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                if (editable) DropdownMenuItem(text = { Text("编辑") }, onClick = { menu.value = false; onEdit() }, modifier = Modifier.testTag("cloud-edit-menu-${record.id}"))
                onCopy?.let { copy -> DropdownMenuItem(text = { Text("复制到这一天") }, onClick = { menu.value = false; copy() }, modifier = Modifier.testTag("cloud-copy-${record.id}")) }
                if (editable) DropdownMenuItem(text = { Text("删除") }, onClick = { menu.value = false; onDelete() }, modifier = Modifier.testTag("cloud-delete-${record.id}"))
                onReview?.let { review -> DropdownMenuItem(text = { Text("修改记录") }, onClick = { menu.value = false; review() }, modifier = Modifier.testTag("cloud-review-${record.id}")) }
            }
        }
    }
}

/** A dashed rounded outline in [category]'s tint, for records that have a day but no time. */
internal fun Modifier.dashedCareOutline(category: CareCategory): Modifier = composed {
    // composed lets each use read the theme tone during composition.
    val tint = BabyLogTheme.colors.tone(category).tint
    // Drawn behind the content, so the outline adds no layout size; all lengths are converted with
    // the current density.
    drawBehind {
        drawRoundRect(
            color = tint,
            cornerRadius = CornerRadius(12.dp.toPx()),
            style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
        )
    }
}

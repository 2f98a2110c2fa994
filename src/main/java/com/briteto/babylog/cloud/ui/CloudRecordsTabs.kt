package com.briteto.babylog.cloud.ui

import android.content.Context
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
    val zone = remember { ZoneId.systemDefault() }
    var now by remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now = homeClock(now, Instant.now())
        }
    }
    val timerState = model.timer.collectAsStateWithLifecycle()
    val birth = remember(baby.birthDate) { baby.birthOrNull() ?: LocalDate.now(zone) }
    val status = homeStatus(
        baby.id, state.events, now, zone, baby.birthOrNull(), state.hasMore,
        state.loadedFrom ?: state.events.minOfOrNull { it.timestamp }, state.openSleep, state.openSleepKnown,
    )
    val trackingTypes = remember(baby.raw) { HomeTrackingPolicy.enabled(baby.raw) }
    val stage = foodStage(baby, state.events.filter { it.editorKind() == "solid" }, now, zone)
    val months = stage.months ?: 0L
    val showFood = "feeding" in trackingTypes && (months >= 6 || stage.start != null)
    val context = LocalContext.current
    val shortcutPreferences = remember(context) { context.getSharedPreferences("cloud_home_shortcuts", Context.MODE_PRIVATE) }
    val userId = model.repository.gateway.identity()?.userId.orEmpty()
    val shortcutKey = NursingShortcutPolicy.dismissalKey(userId, baby.id)
    val shortcutDismissed = remember(shortcutKey) { mutableStateOf(shortcutPreferences.getBoolean(shortcutKey, false)) }
    val showNursingShortcut = !shortcutDismissed.value && NursingShortcutPolicy.shouldShow(
        stage.months?.toInt(), state.events, timerState.value != null, "feeding" in trackingTypes, now, !state.hasMore,
    )
    val otherRecords = rememberSaveable { mutableStateOf(false) }
    val enabled = !state.loading && !state.requiresVerification
    Box(Modifier.fillMaxSize()) {
        HomeTabBoxContent(
            remember { mutableStateOf(false) }, baby, birth, state, actions, model, status,
            state.loading && state.events.isEmpty(), timerState, now, state.canWrite, enabled, flash, trackingTypes,
            LocalDensity.current.fontScale >= 1.3f, zone,
            rememberTelemetryEntry(TelemetryEntry.SUPPLEMENTS, baby.id), rememberTelemetryEntry(TelemetryEntry.HOME_RECORD, baby.id),
            showFood, months, showNursingShortcut, shortcutKey, shortcutPreferences, shortcutDismissed, otherRecords,
        )(this)
    }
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
    val now = java.time.LocalDateTime.now()
    Column(Modifier.padding(top = 16.dp).testTag("home-header")) {
        Text(homeGreeting(birth, now.toLocalDate(), now.hour), style = MaterialTheme.typography.headlineSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onSwitch, modifier = Modifier.testTag("home-switch-baby")) {
                with(HomeHeaderContent(baby, colors, babyCount)) { invoke() }
            }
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
    val finishing by model.finishingTimerId.collectAsStateWithLifecycle()
    val today = now.atZone(ZoneId.systemDefault()).toLocalDate()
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
    val presentation = sleepCardPresentation(sleep, now, ZoneId.systemDefault(), todayIncomplete)
    val ongoing = sleep.ongoing
    StatusCard(
        category = CareCategory.SLEEP,
        caption = presentation.title,
        value = when {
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
    val hours = last?.let { Duration.between(it, now).toHours() }
    StatusCard(
        category = CareCategory.DIAPER,
        caption = "上次换尿布",
        value = when {
            last != null -> compactTimeAgo(last, now)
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

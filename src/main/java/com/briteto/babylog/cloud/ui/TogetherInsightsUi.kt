/*
 * Shows the insights tab for a two-baby together session. It finds both babies in the cloud state,
 * lets the user pick which one supplies statistics, and shows that baby's period stats; the second
 * section shows a notice listing modules only a single baby can open. Loading state comes from
 * model.together.insights and is collected here. Loading starts through ensureLoaded once per
 * session token, and baby, period and retry choices go back through selectSourceBaby, selectDays
 * and refresh. Loaded data is shown only when its sessionToken matches the current session and the
 * presentation accepts it for the selected baby. Open dialogs are reported to the caller through
 * onOverlayChanged.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.ui.rememberPullRefresh
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.records.StatsFacts
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherUiState
import com.briteto.babylog.cloud.together.togetherBabyDisplayNames
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CategoryChip
import com.briteto.babylog.ui.ExpandableCard
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.CareIconBadge
import com.briteto.babylog.ui.PageRefreshMenu
import com.briteto.babylog.ui.RefreshableBox
import com.briteto.babylog.ui.StatusBanner
import com.briteto.babylog.ui.StatusPill

import java.time.LocalDate
import java.time.ZoneId

/**
 * Period choices in days. A chip is selected only when it equals the days value being shown, so a
 * days value outside this list leaves no chip selected.
 */
private val togetherPeriods = listOf(7, 14)

@Composable
fun TogetherInsightsTab(
    model: CloudViewModel,
    state: CloudState,
    togetherState: TogetherUiState,
    session: TogetherSession,
    onOverlayChanged: (Boolean) -> Unit = {},
) {
    val insights = model.together.insights
    val loadState by insights.state.collectAsStateWithLifecycle()
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    // Babies keyed by id, rebuilt only when state.babies changes; every later lookup by a session
    // id goes through this map.
    val visibleBabies = remember(state.babies) { state.babies.associateBy { it.id } }
    val firstBaby = visibleBabies[session.firstBabyId]
    val secondBaby = visibleBabies[session.secondBabyId]
    // If either session baby is absent from the current cloud state, only a spinner is shown and
    // the function returns. Nothing below runs in that case, including the effect that starts
    // loading.
    if (firstBaby == null || secondBaby == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    val babies = remember(firstBaby, secondBaby) { listOf(firstBaby, secondBaby) }
    val names = remember(firstBaby.id, firstBaby.name, secondBaby.id, secondBaby.name) {
        togetherBabyDisplayNames(firstBaby, secondBaby)
    }
    // Keyed on the session token, so a new session restarts the effect and loads again, while
    // recompositions under the same token do not.
    LaunchedEffect(session.sessionToken) {
        insights.ensureLoaded(zone)
    }
    // The loader's source baby counts only if the state belongs to this session and the id is in
    // session.babyIds; otherwise the first baby is used. For example, a state left over from
    // another session always yields firstBabyId.
    val selectedBabyId =
        if (loadState.sessionToken == session.sessionToken) {
            loadState.sourceBabyId?.takeIf { it in session.babyIds } ?: session.firstBabyId
        } else {
            session.firstBabyId
        }
    // getValue throws for a missing key, so selectedBabyId has to be one of the babies present in
    // visibleBabies and names.
    val selectedBaby = visibleBabies.getValue(selectedBabyId)
    val selectedName = names.getValue(selectedBabyId)
    // Recomputed only when the baby or zone changes. It filters the result below and supplies
    // poopOnly before any result has loaded.
    val presentation = remember(selectedBaby, zone) { statsProfilePresentation(selectedBaby, zone) }
    val result =
        if (loadState.sessionToken != session.sessionToken) {
            null
        } else {
            // A result that presentation.accepts rejects for the selected id becomes null, and
            // null hides every stats block and the evidence dialog.
            loadState.result?.takeIf { presentation.accepts(it, selectedBabyId) }
        }
    // Holds "stats" or "growth". It survives configuration changes and goes back to "stats" when
    // the session token changes.
    val section = rememberSaveable(session.sessionToken) { mutableStateOf("stats") }
    // Resets to FEEDING whenever the session or the selected baby changes.
    val category = rememberSaveable(session.sessionToken, selectedBabyId) { mutableStateOf(StatsCategory.FEEDING) }
    // Also keyed on result, so any selected evidence is dropped as soon as different stats arrive.
    val selectedEvidence = remember(session.sessionToken, selectedBabyId, result) { mutableStateOf<StatsEvidenceSelection?>(null) }
    val viewingEvent = remember(session.sessionToken, selectedBabyId) { mutableStateOf<CloudEvent?>(null) }
    val manualOverlay = remember(session.sessionToken) { mutableStateOf(false) }
    // Any one of the three open states counts as an overlay; the effect below reports each change
    // of this flag to the caller.
    val hasOverlay = manualOverlay.value || selectedEvidence.value != null || viewingEvent.value != null
    LaunchedEffect(hasOverlay) {
        onOverlayChanged(hasOverlay)
    }
    // Clear the overlay flag when the tab leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            onOverlayChanged(false)
        }
    }
    // With both evidence and a result present, the evidence dialog replaces the whole tab and the
    // function returns early. The event dialog at the end of this function is therefore not
    // composed while evidence is shown. With evidence set but no result, the normal content is
    // drawn instead.
    selectedEvidence.value?.let { evidence ->
        result?.let { stats ->
            StatsEvidenceDialog(
                stats = stats,
                selection = evidence,
                onSelect = { selectedEvidence.value = it },
                onEvent = { viewingEvent.value = it },
                onClose = { selectedEvidence.value = null },
            )
            return
        }
    }
    // Recomputed when the birth date or today changes. Any failure in parsing or formatting
    // becomes null, which simply omits the age line.
    val ageText = remember(selectedBaby.birthDate, today) {
        runCatching { babyAgeText(parseCloudBirthDate(selectedBaby.birthDate, zone), today) }.getOrNull()
    }
    val colors = BabyLogTheme.colors
    Column(
        Modifier
            .fillMaxSize()
            .testTag("together-insights"),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each chip asks the loader to switch source baby. The highlight moves only once
                // loadState reports the new sourceBabyId for this session.
                babies.forEach { baby ->
                    CategoryChip(
                        label = names.getValue(baby.id),
                        category = null,
                        selected = baby.id == selectedBabyId,
                        onClick = { insights.selectSourceBaby(baby.id, zone) },
                        modifier = Modifier.testTag("together-insights-baby-${baby.id}"),
                    )
                }
            }
            ageText?.let { age ->
                Text(
                    text = age,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.secondaryText,
                )
            }
        }
        // Any section value other than "stats" maps to tab index 1.
        TabRow(
            selectedTabIndex = if (section.value == "stats") 0 else 1,
            containerColor = colors.panelSurface,
        ) {
            Tab(
                selected = section.value == "stats",
                onClick = { section.value = "stats" },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("insights-stats"),
                text = { Text("统计") },
            )
            Tab(
                selected = section.value == "growth",
                onClick = { section.value = "growth" },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("insights-growth"),
                text = { Text("成长") },
            )
        }
        if (section.value == "stats") {
            val loading = loadState.loading
            // start is shared by the pull gesture, the menu entry and nothing else; refreshing is
            // driven by the loading flag.
            val pullToRefresh = rememberPullRefresh(loading) { insights.refresh(zone) }
            // Until this session's state arrives, the period shows as 7 days and no error is
            // displayed.
            val visibleDays = if (loadState.sessionToken == session.sessionToken) loadState.days else 7
            val visibleError = if (loadState.sessionToken == session.sessionToken) loadState.error else null
            RefreshableBox(
                refreshing = pullToRefresh.refreshing,
                onRefresh = pullToRefresh.start,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .testTag("cloud-stats")
                        .padding(
                            start = BabyLogSpacing.page,
                            top = 12.dp,
                            end = BabyLogSpacing.page,
                            bottom = 80.dp,
                        ),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "周期统计",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // With no result, the pill always reads as incomplete and uses the warning
                        // color.
                        val complete = result != null && statsView(result, category.value).complete
                        StatusPill(
                            text = if (complete) "记录较完整" else "记录较少",
                            textColor = if (complete) colors.information else colors.warning,
                        )
                        PageRefreshMenu(
                            title = "统计",
                            onRefresh = pullToRefresh.start,
                            refreshTag = "stats-refresh",
                            refreshEnabled = !loading,
                        )
                    }
                    result?.let { loadedStats ->
                        val coverage = StatsFacts.coverage(loadedStats, category.value.name.lowercase())
                        Text(
                            "近 ${loadedStats.requestedDays} 天：${coverage.recordedDates.size}/${loadedStats.eligibleDays} 天有记录",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.secondaryText,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Chips are disabled while loading, and the click checks loading again
                        // before changing the period.
                        togetherPeriods.forEach { days ->
                            CategoryChip(
                                label = "${days}天",
                                category = null,
                                selected = visibleDays == days,
                                enabled = !loading,
                                onClick = { if (!loading) insights.selectDays(days, zone) },
                                modifier = Modifier.testTag("stats-period-$days"),
                            )
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The label uses poopOnly from the loaded stats when present, falling back
                        // to the presentation's value. Arguments are positional: label, care
                        // category, selected, click, modifier, enabled.
                        StatsCategory.entries.forEach { item ->
                            CategoryChip(
                                statsCategoryLabel(item, result?.poopOnly ?: presentation.poopOnly),
                                item.care,
                                category.value == item,
                                onClick = { category.value = item },
                                modifier = Modifier.testTag("stats-category-${item.name.lowercase()}"),
                                true,
                            )
                        }
                    }
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // Offline only adds a warning; whatever result is loaded is still shown below.
                    if (state.offline) {
                        StatusBanner("当前离线，联网后可重新加载完整统计。", Modifier, BannerTone.WARNING)
                    }
                    // Error from this session only; retry is disabled while a load is running.
                    visibleError?.let { message ->
                        StatusBanner(message, Modifier, BannerTone.ERROR, "重试", !loading) {
                            insights.refresh(zone)
                        }
                    }
                    result?.let { stats ->
                        ParityStatsContent(
                            stats = stats,
                            category = category.value,
                            onMetric = { selectedEvidence.value = StatsEvidenceSelection(it) },
                            onChartDay = { metric, index ->
                                stats.days.getOrNull(index)?.let {
                                    selectedEvidence.value = StatsEvidenceSelection(metric, it.date)
                                }
                            },
                        )
                        // Collapsed by default, and reset per session and per selected baby.
                        val expanded = rememberSaveable(session.sessionToken, selectedBabyId) { mutableStateOf(false) }
                        ExpandableCard(
                            title = "每日明细",
                            expanded = expanded.value,
                            onToggle = { expanded.value = !expanded.value },
                        ) {
                            // The card content receives the same evidence and category holders, so
                            // it can open the evidence dialog and follow the current category.
                            with(DailyDetailsCardContent(stats, selectedEvidence, category)) { Content() }
                        }
                    }
                }
            }
        } else {
            // The growth section shows only the single-baby notice and has no pull-to-refresh.
            TogetherSingleBabyModulesNoticeContent(Modifier.weight(1f).fillMaxWidth())
        }
    }
    // Drawn after the main column, titled with the selected baby's name. Both dismissing and the
    // close button clear viewingEvent, which also clears the overlay flag.
    viewingEvent.value?.let { event ->
        AlertDialog(onDismissRequest = { viewingEvent.value = null },
            confirmButton = { TextButton(onClick = { viewingEvent.value = null }) { Text("关闭") } },
            title = { Text("$selectedName · 记录详情") },
            text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) { RecordSummary(event) } },
            modifier = Modifier.testTag("together-insights-event-dialog"))
    }
}

/**
 * A static page: an info banner plus one card per module with its icon and title, for growth,
 * vaccines, solid food and milestones. None of the cards responds to taps.
 */
@Composable
private fun TogetherSingleBabyModulesNoticeContent(modifier: Modifier = Modifier) {
    val colors = BabyLogTheme.colors
    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .testTag("together-insights-single-only-page")
            .padding(
                start = BabyLogSpacing.page,
                top = 16.dp,
                end = BabyLogSpacing.page,
                bottom = 80.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StatusBanner(
            "在首页切换到单个宝宝后查看",
            Modifier.testTag("together-insights-single-only-notice"),
            BannerTone.INFO,
        )
        // Each pair maps a card title to the category that picks its icon badge; the order here is
        // the display order.
        listOf(
            "身体测量与成长曲线" to CareCategory.GROWTH,
            "疫苗接种计划" to CareCategory.VACCINE,
            "辅食档案" to CareCategory.SOLID_FOOD,
            "成长里程碑与报告" to CareCategory.MILESTONE,
        ).forEach { (title, category) ->
            BabyLogCard(
                modifier = Modifier.fillMaxWidth(),
                padding = PaddingValues(16.dp),
                surface = colors.cardSurface,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CareIconBadge(category = category, size = 40.dp)
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
        }
    }
}

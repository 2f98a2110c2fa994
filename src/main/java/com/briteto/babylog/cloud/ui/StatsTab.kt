/*
 * Renders the statistics tab for one baby from the view model's stats flow, plus the shared pieces
 * that lay out metrics and per-day tables. StatisticsWorkspace filters each loaded result through
 * the baby's profile presentation. It keeps the last accepted result on screen while a reload
 * runs, and shows either a full-screen evidence dialog or the scrollable stats page. Period chips
 * reload stats with a new day count. Category chips only change local state, which picks the view
 * built from the same result. Every metric tap, chart-bar tap or table-cell tap becomes a
 * StatsEvidenceSelection, which opens the dialog.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.records.BasicStats
import com.briteto.babylog.cloud.records.StatsFactMetric
import com.briteto.babylog.cloud.records.StatsFacts
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CategoryChip
import com.briteto.babylog.ui.DailyBarChart
import com.briteto.babylog.ui.EmptyState
import com.briteto.babylog.ui.ExpandableCard
import com.briteto.babylog.ui.MetricTile
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.PageRefreshMenu
import com.briteto.babylog.ui.RefreshableBox
import com.briteto.babylog.ui.rememberPullRefresh
import com.briteto.babylog.ui.SectionHeader
import com.briteto.babylog.ui.StatusBanner
import com.briteto.babylog.ui.StatusPill
import com.briteto.babylog.ui.BabyLogCard
import java.time.LocalDate

/**
 * Tells the parent through onSubpageChanged whether the evidence dialog is shown, and always
 * reports false once this leaves composition.
 */
@Composable
fun StatisticsWorkspace(
    model: CloudViewModel,
    state: CloudState,
    baby: CloudBaby,
    onEvent: (CloudEvent) -> Unit = {},
    onSubpageChanged: (Boolean) -> Unit = {},
) {
    // Collection follows the lifecycle, so flow updates are not gathered while the screen is below
    // the started state.
    val stats by model.stats.collectAsStateWithLifecycle()
    val profile = statsProfilePresentation(baby)
    LaunchedEffect(state.selectedBabyId, model.repository.selectionVersion, profile) { model.loadStats() }
    // Keep the last accepted summary visible while a reload is running; it resets whenever
    // the baby, the selection version or the profile changes.
    val lastStable = remember(baby.id, model.repository.selectionVersion, profile) { mutableStateOf<BasicStats?>(null) }
    // Only results that the profile accepts for this baby id are kept as the fallback.
    LaunchedEffect(stats.result, profile) { stats.result?.takeIf { profile.accepts(it, baby.id) }?.let { lastStable.value = it } }
    // A fresh accepted result wins. The stored one is used only while loading, so a finished load
    // with a null or rejected result yields null, and the page drops its stats content.
    val result = (stats.result?.takeIf { profile.accepts(it, baby.id) } ?: lastStable.value.takeIf { stats.loading })
    // Keyed on the result as well, so any new result closes an open evidence dialog.
    var selectedEvidence by remember(baby.id, result) { mutableStateOf<StatsEvidenceSelection?>(null) }
    // Keyed on the boolean, so the parent hears about opening and closing only, not about moves
    // between selections.
    LaunchedEffect(selectedEvidence != null) { onSubpageChanged(selectedEvidence != null) }
    DisposableEffect(Unit) {
        onDispose { onSubpageChanged(false) }
    }
    // The category survives recreation and resets to feeding when a different baby is shown.
    var category by rememberSaveable(baby.id) { mutableStateOf(StatsCategory.FEEDING) }
    val pullRefresh = rememberPullRefresh(stats.loading) { model.loadStats() }
    // Today's date is read only when the birth date changes, so the age is not recomputed on later
    // recompositions.
    val ageText = remember(profile.birthDate) { profile.birthDate?.let { babyAgeText(it, LocalDate.now()) } }
    // The delegated state is copied into a local so it can be smart-cast after the null check.
    val selection = selectedEvidence
    if (selection != null && result != null) {
        StatsEvidenceDialog(
            stats = result,
            selection = selection,
            onSelect = { next -> selectedEvidence = next },
            onEvent = onEvent,
            onClose = { selectedEvidence = null },
        )
        // While a selection and a result both exist, the dialog replaces the whole page and
        // nothing below is composed.
        return
    }
    RefreshableBox(pullRefresh.refreshing, pullRefresh.start, Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).testTag("cloud-stats")
                .padding(start = BabyLogSpacing.page, top = 0.dp, end = BabyLogSpacing.page, bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("周期统计", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // With no result, the pill falls back to the warning text and colour.
                val currentView = result?.let { statsView(it, category) }
                val complete = currentView?.complete == true
                StatusPill(if (complete) "记录较完整" else "记录较少", textColor = if (complete) BabyLogTheme.colors.information else BabyLogTheme.colors.warning)
                PageRefreshMenu("统计", pullRefresh.start, "stats-refresh", !stats.loading)
            }
            if (result != null) {
                // The coverage key is the lowercased enum name, e.g. FEEDING gives "feeding". The
                // line then reads like "近 7 天：5/7 天有记录" when five of seven eligible days have
                // entries.
                val key = category.name.lowercase()
                val coverage = StatsFacts.coverage(result, key)
                Text(
                    "近 ${result.requestedDays} 天：${coverage.recordedDates.size}/${result.eligibleDays} 天有记录",
                    color = BabyLogTheme.colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chip state follows the model's loaded day count, not local state. Taps are
                // ignored and chips disabled while a load runs, so two period loads cannot overlap
                // from here.
                periods.forEach { days ->
                    CategoryChip(
                        if (days == 1) "今天" else "${days}天",
                        null,
                        stats.days == days,
                        { if (!stats.loading) model.loadStats(days) },
                        Modifier.testTag("stats-period-$days"),
                        enabled = !stats.loading,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val categoryOptions = StatsCategory.entries
                categoryOptions.forEach { value ->
                    CategoryChip(
                        statsCategoryLabel(value, result?.poopOnly ?: profile.poopOnly),
                        value.care,
                        value == category,
                        { category = value },
                        Modifier.testTag("stats-category-${value.name.lowercase()}"),
                        true,
                    )
                }
            }
            if (stats.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (state.offline) StatusBanner("当前离线，联网后可重新加载完整统计。", tone = BannerTone.WARNING)
            stats.error?.let { StatusBanner(it, tone = BannerTone.ERROR, actionLabel = "重试", actionEnabled = !stats.loading, onAction = { model.loadStats() }) }
            // The count is the number of local operations not yet synced; the stats shown exclude
            // them.
            if (state.pendingOperations.isNotEmpty()) StatusBanner("有${state.pendingOperations.size}项本机修改待同步，以下为已同步记录。")
            // A metric tap opens evidence for the whole period. A chart tap maps the bar index to
            // that day's date, and an index outside the days list is dropped by getOrNull.
            result?.let { statsResult ->
                ParityStatsContent(statsResult, category, onMetric = { metric ->
                    selectedEvidence = StatsEvidenceSelection(metric)
                }, onChartDay = { metric, index -> statsResult.days.getOrNull(index)?.date?.let { selectedEvidence = StatsEvidenceSelection(metric, it) } })
                var dailyExpanded by rememberSaveable { mutableStateOf(false) }
                ExpandableCard("每日明细", expanded = dailyExpanded, onToggle = { dailyExpanded = !dailyExpanded }) {
                    // The category view is rebuilt from the result here. A null day table leaves
                    // the expanded card empty.
                    statsView(statsResult, category).dayTable?.let { table ->
                        DailyDetailsTable(table) { metric, date -> selectedEvidence = StatsEvidenceSelection(metric, date) }
                    }
                }
            }
        }
    }
}

/**
 * Lays out a prepared StatsView as a title block, coverage banner, metric grid, optional chart,
 * optional day table and notes. Chart bars and table cells both report back as a metric plus a day
 * index.
 */
@Composable
internal fun StatsContent(
    view: StatsView,
    category: StatsCategory,
    onMetricClick: ((StatsFactMetric) -> Unit)? = null,
    onChartDay: ((StatsFactMetric, Int) -> Unit)? = null,
) {
    val colors = BabyLogTheme.colors
    var dailyExpanded by rememberSaveable { mutableStateOf(false) }
    var notesExpanded by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.padding(start = 4.dp, top = 4.dp)) {
        Text(view.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
        Text(view.totals, style = MaterialTheme.typography.bodyMedium, color = colors.secondaryText)
    }
    StatusBanner(view.coverage, tone = if (view.complete) BannerTone.SUCCESS else BannerTone.INFO)
    // The grid below still runs with the empty list and draws no rows.
    if (view.metrics.isEmpty()) EmptyState("还没有${view.categoryLabel}记录", subtitle = "在主页记一笔，这里就会显示统计", category = category.care)
    MetricGrid(view.metrics, onMetricClick)
    view.chart?.let { chart -> BabyLogCard(padding = PaddingValues(16.dp)) {
        SectionHeader(chart.title, subtitle = chart.subtitle)
        Spacer(Modifier.height(12.dp))
        // Bars are clickable only when the chart carries a fact metric; otherwise onBarClick is
        // null.
        DailyBarChart(chart.values, chart.labels, category.care, chart.description, target = chart.average, unit = chart.axisUnit, onBarClick = chart.fact?.let { metric -> { index -> onChartDay?.invoke(metric, index) } })
    } }
    // A single day gains nothing from a table, so one needs at least two day lines.
    if (view.dayLines.size > 1) ExpandableCard("每日明细", expanded = dailyExpanded, onToggle = { dailyExpanded = !dailyExpanded }) {
        // Cell dates are turned back into indexes into view.dates, and a date not found there
        // (index -1) is ignored.
        view.dayTable?.let { DailyDetailsTable(it) { metric, date -> view.dates.indexOf(date).takeIf { index -> index >= 0 }?.let { index -> onChartDay?.invoke(metric, index) } } }
    }
    ExpandableCard("如何看这些记录", expanded = notesExpanded, onToggle = { notesExpanded = !notesExpanded }) {
        view.notes.forEach { note -> Text(note, color = colors.secondaryText, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Lays out metric tiles in rows and makes a tile clickable only when both a callback and the
 * tile's fact exist.
 */
@Composable private fun MetricGrid(list: List<StatsMetric>, onMetricClick: ((StatsFactMetric) -> Unit)? = null) {
    val density = LocalDensity.current
    // Large font scales (1.3 and above) get one column so captions and values keep room.
    val columns = if (density.fontScale >= 1.3f) 1 else 2
    // Intrinsic-min row height plus fillMaxHeight on each tile makes paired tiles equally tall. An
    // odd last tile takes the full row width through its weight.
    list.chunked(columns).forEach { metrics -> Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { metrics.forEach { metric ->
        val click = onMetricClick
        val fact = metric.fact
        val rowModifier = if (click != null && fact != null) Modifier.clickable(onClickLabel = "查看统计依据") { click(fact) } else Modifier
        MetricTile(metric.caption, metric.value, metric.unit, metric.note, Modifier.weight(1f).fillMaxHeight().then(rowModifier))
    } } }
}

/**
 * Shows the day table split into column chunks, each repeating the date column. A tapped cell
 * reports its metric and row date.
 */
@Composable fun DailyDetailsTable(table: StatsDayTable, onCell: (StatsFactMetric, LocalDate) -> Unit) {
    // With no columns, a note replaces the table, explaining that an unrecorded day is not zero.
    if (table.columns.isEmpty()) {
        Text("这段时间没有非零数值，可在下方查看记录依据。未记录不表示为0。", style = MaterialTheme.typography.bodySmall)
        return
    }
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(Modifier.fillMaxWidth().testTag("stats-daily-table")) {
        // Narrow widths (under 340dp) or large fonts allow two metric columns per chunk, otherwise
        // three. For example, five columns at three per chunk give one sub-table of three columns
        // and one of two.
        val columnsPerChunk = if (maxWidth < 340.dp || fontScale >= 1.3f) 2 else 3
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            table.columns.chunked(columnsPerChunk).forEachIndexed { chunkIndex, columns ->
                Column {
                    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                        // The date column gets weight 1.25 against 1 for each metric column,
                        // leaving room for short dates.
                        TableCell("日期", Modifier.weight(1.25f), header = true)
                        columns.forEach { column -> TableCell(if (column.unit.isEmpty()) column.title else "${column.title}\n${column.unit}", Modifier.weight(1f), header = true) }
                    }
                    HorizontalDivider(color = BabyLogTheme.colors.hairline)
                    table.rows.forEach { row ->
                        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).then(if (chunkIndex == 0) Modifier.testTag("stats-daily-row-${row.date}") else Modifier), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            TableCell(ParentDateText.shortDate(row.date), Modifier.weight(1.25f), header = false)
                            columns.forEach { column ->
                                val value = row.cells.getValue(column.metric)
                                // The unit is spoken only after numeric values, e.g. "120" with
                                // unit "ml" is read as "120ml", while a non-numeric placeholder
                                // gets no unit.
                                val unitSuffix = if (value.toDoubleOrNull() != null) column.unit else ""
                                TableCell(value, Modifier.weight(1f).fillMaxHeight().clickable(onClickLabel = "查看${column.metric.title}依据", role = Role.Button) { onCell(column.metric, row.date) }.testTag("stats-daily-cell-${column.metric.name.lowercase()}-${row.date}").semantics { contentDescription = "${ParentDateText.fullDate(row.date)}，${column.title}，$value$unitSuffix" }, header = false)
                            }
                        }
                        HorizontalDivider(color = BabyLogTheme.colors.hairline.copy(alpha = 0.6f))
                    }
                }
            }
        }
    }
}

/**
 * The 48dp minimum height keeps each cell a usable touch target. Headers use secondary colour and
 * heading semantics, while data cells use the accent colour.
 */
@Composable private fun TableCell(text: String, modifier: Modifier, header: Boolean = false) = Box(modifier.heightIn(min = 48.dp).padding(horizontal = 4.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
    Text(text, color = if (header) BabyLogTheme.colors.secondaryText else BabyLogTheme.colors.brandAccent, style = if (header) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, modifier = if (header) Modifier.semantics { heading() } else Modifier)
}

/**
 * Day counts for the period chips and loadStats; 1 is labelled as today.
 */
private val periods = listOf(1, 7, 14)

/*
 * Renders the expanded statistics for one category in three parts: summary cards summed over the
 * per-day rows in stats.expanded, a per-day-average comparison with stats.previous when more than
 * one day was requested, and a reversed list of per-date evidence buttons. Each card and button
 * only writes a StatsEvidenceSelection into one shared state holder. While that state is non-null,
 * StatsEvidenceDialog is shown. The dialog can retarget the selection through onSelect, clear it
 * through onClose, or hand a tapped raw record to onEvent. dailySummary and
 * StatsEvidenceDayContent format a single day's value and notes inside that dialog.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.StatsDataCoverage
import com.briteto.babylog.cloud.records.StatsAverage
import androidx.compose.foundation.layout.RowScope
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.records.BasicStats
import com.briteto.babylog.cloud.records.DayBasicStats
import com.briteto.babylog.cloud.records.StatsFactMetric
import com.briteto.babylog.cloud.records.StatsFacts
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.SubpageScaffold
import java.time.LocalDate
import java.util.Locale

/**
 * Whole numbers print without decimals, so 12.0 gives "12". Other values get one decimal under
 * Locale.CHINA, which keeps a dot as the separator, so 7.46 gives "7.5".
 */
internal fun statsNumber(value: Double) = if (value % 1.0 == 0.0) value.toLong().toString() else "%.1f".format(Locale.CHINA, value)

@Composable
internal fun ExpandedStatsContent(stats: BasicStats, category: StatsCategory, date: LocalDate?, onEvent: (CloudEvent) -> Unit) {
    // Keyed on stats, so a new BasicStats instance resets the selection to null and closes any
    // open dialog.
    val evidence = remember(stats) { mutableStateOf<StatsEvidenceSelection?>(null) }
    // The summary cards sum over stats.expanded, while the per-date list further down walks
    // stats.days.
    val days = stats.expanded
    // 大字号或窄屏时，日期行改为纵向排列
    val compact = LocalDensity.current.fontScale >= 1.3f || LocalConfiguration.current.screenWidthDp < 360

    // Tapping the card selects the metric with no date and no previous flag. The dialog then opens
    // on the whole-period day list of the current period.
    @Composable fun statsRow(metric: StatsFactMetric, main: String, freshness: String) {
        BabyLogCard(modifier = Modifier.fillMaxWidth().testTag("stats-detail-${metric.name.lowercase()}"),
            onClick = { evidence.value = StatsEvidenceSelection(metric) },
            contentDescription = "查看统计依据") {
            Text(metric.title, style = MaterialTheme.typography.titleSmall)
            Text(main); Text(freshness, style = MaterialTheme.typography.bodySmall)
            Text("查看逐日依据与原始记录", style = MaterialTheme.typography.labelSmall)
        }
    }

    when (category) {
        StatsCategory.FEEDING -> {
            // Each feeding card appears only when at least one day has a positive amount. With
            // amounts of 120 and 0, the formula card shows 120 ml over the period.
            if (days.any { it.formulaMl > 0 }) statsRow(StatsFactMetric.FORMULA, "已记录${statsNumber(days.sumOf { it.formulaMl })}毫升", "配方奶与瓶喂母乳分别汇总。")
            if (days.any { it.breastBottleMl > 0 }) statsRow(StatsFactMetric.BREAST_BOTTLE, "已记录${statsNumber(days.sumOf { it.breastBottleMl })}毫升", "亲喂时长另行统计，不换算成奶量。")
            if (days.any { it.waterCount > 0 }) {
                // The millilitre total is shown only if some day counted a filled-in amount. For
                // example, water counts of 2 and 1 on two days render as "… · 3次 · 2天".
                val amount = if (days.any { it.waterAmountCount > 0 }) "已填写${statsNumber(days.sumOf { it.waterMl })}毫升" else "未填写具体水量"
                val waterSum = days.sumOf { it.waterCount }
                val waterDays = days.count { it.waterCount > 0 }
                statsRow(StatsFactMetric.WATER, "$amount · ${waterSum}次 · ${waterDays}天", "只汇总明确填写的水量，包含同餐饮水；未填水量不当作0，大致描述不换算成毫升。")
            }
            if (days.any { it.solidMeals > 0 }) {
                val solidSum = days.sumOf { it.solidMeals }
                val solidDays = days.count { it.solidMeals > 0 }
                statsRow(StatsFactMetric.SOLID, "${solidSum}餐 · ${solidDays}天", "同一天相邻不超过1小时的辅食记录合为一餐；日期未记录的历史不计入。")
                // The meal-role line appears only when a main meal or snack was recorded.
                // Unclassified meals alone do not trigger it.
                if (days.any { it.mainMeals + it.snacks > 0 })
                    Text("按明确填写的餐次角色：正餐 ${days.sumOf { it.mainMeals }} · 加餐 ${days.sumOf { it.snacks }} · 未分类 ${days.sumOf { it.unclassifiedMeals }}。同餐角色冲突不推断。", style = MaterialTheme.typography.bodySmall)
            }
        }
        StatsCategory.SLEEP -> {
            // The sleep cards are always shown, even when every sum is zero.
            statsRow(StatsFactMetric.SLEEP_COUNT, "${days.sumOf { it.sleepCount }}次", "按入睡日期计次；跨日时长按实际日历日拆分。")
            // Days with a null value are dropped from both the sum and the count. Values [480,
            // null, 420] give "900分钟 · 2晚".
            val nightValues = days.mapNotNull { it.nightMinutes }
            statsRow(StatsFactMetric.NIGHT, if (nightValues.isEmpty()) "暂没有可统计的已完成夜晚" else "${nightValues.sum()}分钟 · ${nightValues.size}晚", "夜间会话到次日10点后计入；空白不是0分钟。")
            val wakeValues = days.mapNotNull { it.nightWakes }
            statsRow(StatsFactMetric.WAKES, if (wakeValues.isEmpty()) "暂不足以统计" else "已记录 ${wakeValues.sum()}次 · ${wakeValues.size}晚", "只统计可定位的醒来间隔；睡眠内喂养或无法定位的中断不输出确定次数。未记录不代表未发生。")
        }
        StatsCategory.DIAPER -> {
            // When stats.poopOnly is set, the pee-only count is left out, because pee was not
            // being recorded.
            val diaperLine = if (stats.poopOnly) "仅便 ${days.sumOf { it.poopOnly }}次 · 尿便 ${days.sumOf { it.mixed }}次"
                else "仅尿 ${days.sumOf { it.peeOnly }}次 · 仅便 ${days.sumOf { it.poopOnly }}次 · 尿便 ${days.sumOf { it.mixed }}次"
            statsRow(StatsFactMetric.DIAPER, diaperLine,
                "尿便同时发生只算一次换尿布。${if (stats.poopOnly) "当前仅记录便便，小便情况未知。" else ""}")
            statsRow(StatsFactMetric.POOP, "少量 ${days.sumOf { it.littlePoop }}次 · 未标少量 ${days.sumOf { it.otherPoop }}次",
                "少量是记录中的标签；未标少量不代表便便正常。")
        }
    }
    // This list drives both the comparison cards and the per-date buttons. It is separate from the
    // summary cards; feeding compares BOTTLE, NURSING and FEED_COUNT rather than formula or water.
    val relevantMetrics = when (category) { // 此分类相关的可对比指标
        StatsCategory.FEEDING -> listOf(StatsFactMetric.BOTTLE, StatsFactMetric.NURSING, StatsFactMetric.FEED_COUNT)
        StatsCategory.SLEEP -> listOf(StatsFactMetric.SLEEP, StatsFactMetric.SLEEP_COUNT, StatsFactMetric.NIGHT, StatsFactMetric.WAKES)
        StatsCategory.DIAPER -> if (stats.poopOnly) listOf(StatsFactMetric.POOP) else listOf(StatsFactMetric.WET, StatsFactMetric.POOP)
    }
    // 与上一周期的日均对比
    if (stats.requestedDays > 1) {
        // This section is only built when the requested period is longer than one day.
        Text("与前${stats.requestedDays}天对比", style = MaterialTheme.typography.titleSmall)
        // A null previous means the prior period could not be loaded, so only a notice is shown.
        val previous = stats.previous
        if (previous == null) {
            Text("上一周期暂不可用，当前记录仍可查看。", style = MaterialTheme.typography.bodySmall)
        } else {
            relevantMetrics.forEach { metric ->
                if (StatsFacts.comparable(stats, previous, metric)) {
                    // The `!!` below throws if either average has no value, so this branch depends
                    // on comparable having returned true first.
                    val current = StatsFacts.comparisonAverage(stats, metric)
                    val prior = StatsFacts.comparisonAverage(previous, metric)
                    BabyLogCard(onClick = { evidence.value = StatsEvidenceSelection(metric) },
                        contentDescription = "查看对比依据") {
                        Text(metric.title)
                        Text("本期 ${statsNumber(current.value!!)} · 前期 ${statsNumber(prior.value!!)} ${metric.unit}/记录日")
                        Text("分别按${current.dates.size}个与${prior.dates.size}个可用且已结束的记录日计算；可能不完整与单日极端值不纳入对比。",
                            style = MaterialTheme.typography.bodySmall)
                        // The previous flag makes the dialog read stats.previous instead of the
                        // current stats.
                        TextButton(onClick = { evidence.value = StatsEvidenceSelection(metric, previous = true) }) {
                            Text("查看前期依据")
                        }
                    }
                } else {
                    Text("${metric.title}：记录覆盖或具体数值来源不足，暂不展示对比。", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    Text("按日期查看依据", style = MaterialTheme.typography.titleSmall)
    // Only the first two relevant metrics get per-date buttons. For sleep these are SLEEP and
    // SLEEP_COUNT, and for poop-only diapers just POOP.
    relevantMetrics.let { metrics ->
        stats.days.asReversed().forEach { day ->
            if (compact) {
                // The compact layout stacks full-width buttons at least 48dp tall under the date,
                // so they stay tappable at large font scales.
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Text(ParentDateText.dayWithWeekday(day.date), style = MaterialTheme.typography.bodyMedium)
                    metrics.take(2).forEach { metric ->
                        TextButton(onClick = { evidence.value = StatsEvidenceSelection(metric, date = day.date) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("stats-source-${metric.name.lowercase()}-${day.date}")) {
                            Text("查看${metric.title}依据")
                        }
                    }
                }
            } else {
                // In the wide layout, the date takes the remaining width and the metric buttons
                // sit at its end.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text(ParentDateText.dayWithWeekday(day.date),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall)
                    metrics.take(2).forEach { metric ->
                        TextButton(onClick = { evidence.value = StatsEvidenceSelection(metric, date = day.date) },
                            modifier = Modifier.testTag("stats-source-${metric.name.lowercase()}-${day.date}")) { Text(metric.title) }
                    }
                }
            }
        }
    }
    // The dialog is composed after the content. Picking a new selection replaces the state, and
    // closing sets it back to null.
    evidence.value?.let { selected ->
        StatsEvidenceDialog(stats, selected, { evidence.value = it }, onEvent) { evidence.value = null }
    }
}

@Composable internal fun StatsEvidenceDialog(
    stats: BasicStats,
    selection: StatsEvidenceSelection,
    onSelect: (StatsEvidenceSelection) -> Unit,
    onEvent: (CloudEvent) -> Unit,
    onClose: () -> Unit
) {
    // source is null only when the previous period is selected and stats.previous is null.
    val source = if (selection.previous) stats.previous else stats
    val metric = selection.metric
    // With no source, the record list stays empty instead of querying.
    val records = source?.let { StatsFacts.records(it, metric, selection.date) }.orEmpty()
    // Back closes the dialog rather than leaving the enclosing screen.
    BackHandler(onBack = onClose)
    SubpageScaffold(
        "${metric.title} · ${selection.date?.let { ParentDateText.fullDate(it) } ?: if (selection.previous) "上一周期" else "本周期"}",
        onClose
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (source == null) Text("上一周期暂不可用。")
            else {
                // Coverage is taken per category, so every metric of one category shares these
                // counts.
                val coverage = StatsFacts.coverage(source, metric.category)
                val average = StatsFacts.average(source, metric)
                Text("${coverage.recordedDates.size}天有记录，${coverage.possiblyPartialDates.size}天记录可能较少。日均只按已结束且可用的记录日计算。", style = MaterialTheme.typography.bodySmall)
                val recorded = StatsFacts.recordedDates(source, metric)
                // With no date, the dialog lists days. With a date, it shows that day's raw
                // records.
                if (selection.date == null) {
                    Text(average.value?.let {
                        "日均${metric.formatDisplayValue(it).text}，采用${average.dates.size}天；今天不纳入日均。"
                    } ?: "暂没有可计算日均的已结束记录日。")
                    // Each day row keeps the metric and period and only sets the date, which
                    // switches to the detail view.
                    source.days.asReversed().forEach { day ->
                        TextButton(onClick = { onSelect(selection.copy(date = day.date)) },
                            modifier = Modifier.fillMaxWidth().testTag("stats-evidence-day-${day.date}")) {
                            StatsEvidenceDayContent(day, average, coverage, source, metric, recorded)
                        }
                    }
                    // The period toggle flips the previous flag and is offered only when a
                    // previous period exists.
                    if (stats.previous != null)
                        TextButton(onClick = { onSelect(selection.copy(previous = !selection.previous)) }) {
                            with(StatsEvidenceSelectionLabel(selection)) { invoke() }
                        }
                } else {
                    // Only sleep-duration metrics get a single-day value line above the records.
                    if (metric.isSleepDuration()) {
                        source.days.firstOrNull { it.date == selection.date }?.let {
                            Text("当天${metric.title} · ${dailySummary(source, metric, recorded, it)}")
                        }
                    }
                    Text("以下是此项统计使用的已同步原始记录。跨日睡眠按当天实际重叠部分计时；次数仍归入入睡日。",
                        style = MaterialTheme.typography.bodySmall)
                    if (records.isEmpty()) Text("这一天没有已同步的相关记录，不表示没有发生。")
                    // The dialog closes before the record is passed on, so onEvent's handling is
                    // not shown underneath it.
                    records.forEach { record ->
                        TextButton(onClick = { onClose(); onEvent(record) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                            with(StatsEvidenceEventLabel(record, source)) { invoke() }
                        }
                    }
                    // Clearing the date returns to the day list with the same metric and period.
                    TextButton(onClick = { onSelect(selection.copy(date = null)) }) { Text("返回日期列表") }
                }
            }
        }
    }
}

/**
 * A number is shown only when the date is in the recorded set and StatsFacts returns a value. Any
 * other case reads as not recorded, never as zero.
 */
private fun dailySummary(stats: BasicStats, metric: StatsFactMetric, recorded: Set<LocalDate>, day: DayBasicStats): String {
    val value = StatsFacts.value(stats, day.date, metric)
    return when {
        day.date in recorded && value != null ->
            // 仍在进行的记录只标"进行中"，不显示数值
            if (metric.isOngoingOnly(day)) "进行中" else metric.formatDisplayValue(value).text
        else -> "未记录具体数值"
    }
}

/** One day of the evidence list: its date, the metric's value and whether the average uses it. */
@Composable
private fun RowScope.StatsEvidenceDayContent(
    day: DayBasicStats,
    average: StatsAverage,
    coverage: StatsDataCoverage,
    stats: BasicStats,
    metric: StatsFactMetric,
    recorded: Set<LocalDate>,
) {
    // A day that is both possibly partial and left out of the average gets "（记录可能较少，不纳入日均）". A day
    // that is neither gets no suffix.
    val notes = listOfNotNull(
        "记录可能较少".takeIf { day.date in coverage.possiblyPartialDates },
        "不纳入日均".takeIf { day.date !in average.dates },
    )
    // The RowScope receiver comes from the TextButton content, which lets the text take the row's
    // weight.
    Text(
        "${ParentDateText.shortDate(day.date)} · ${dailySummary(stats, metric, recorded, day)}" +
            notes.joinToString("，").let { if (it.isEmpty()) "" else "（$it）" },
        modifier = Modifier.weight(1f),
    )
}

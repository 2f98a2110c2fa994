/*
 * Renders the statistics detail for one care category from a BasicStats snapshot.
 * parityMetricFacts picks an ordered metric list: the first metric becomes a large primary
 * MetricCard, and the rest become smaller cards laid out in rows. For multi-day ranges, each
 * metric also gets a daily bar chart. Sleep adds a safe-sleep notice, and feeding adds solid-food
 * and water summary cards only when those have recorded dates. Taps go out through onMetric and
 * onChartDay; the function keeps no state of its own.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briteto.babylog.cloud.records.BasicStats
import com.briteto.babylog.cloud.records.StatsFactMetric
import com.briteto.babylog.cloud.records.StatsFacts
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CareTone
import com.briteto.babylog.ui.DailyValueBarChart
import com.briteto.babylog.ui.InfoSheetButton

import java.time.LocalDate

@Composable
fun ParityStatsContent(
    stats: BasicStats,
    category: StatsCategory,
    onMetric: (StatsFactMetric) -> Unit,
    onChartDay: (StatsFactMetric, Int) -> Unit
) {
    val view = statsView(stats, category)
    val tone = BabyLogTheme.colors.tone(category.care)
    // A single requested day switches the titles to the "today" prefix, drops the "/天" unit suffix
    // and skips every chart below.
    val day = stats.requestedDays == 1
    val metrics = parityMetricFacts(stats, category)

    // first() cannot throw here because every branch of parityMetricFacts yields at least one
    // metric (feeding always adds FEED_COUNT).
    MetricCard(stats = stats, tone = tone, onMetric = onMetric, view = view, day = day, metrics = metrics, metric = metrics.first(), primary = true)
    // With large fonts, sleep cards get a row each.
    val densePrimary = category == StatsCategory.SLEEP && LocalDensity.current.fontScale >= 1.3f
    // Remaining cards go two per row; an odd leftover sits alone and, being weighted, fills the
    // row. For example, sleep's three remaining metrics give a row of two plus a row of one, or
    // three single rows at fontScale 1.3 and above.
    metrics.drop(1).chunked(if (densePrimary) 1 else 2).forEach { row ->
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The row's IntrinsicSize.Min height plus fillMaxHeight makes paired cards match the
            // taller one.
            row.forEach { m -> MetricCard(stats, tone, onMetric, view, day, metrics, m, primary = false, Modifier.weight(1f).fillMaxHeight()) }
        }
    }
    if (category == StatsCategory.SLEEP) Row(verticalAlignment = Alignment.CenterVertically) {
        Text("睡眠记录仅供观察，请始终遵循安全睡眠建议。", Modifier.weight(1f), color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
        InfoSheetButton("安全睡眠", "请让宝宝仰卧在独立、平坦、坚实的睡眠表面，保持睡眠区域没有枕头、被褥和玩具。记录与统计不用于诊断或判断宝宝健康。")
    }
    // One chart per metric, the primary one included; the bar callback's Int is forwarded
    // unchanged with the metric.
    if (!day) metrics.forEach { m ->
        val chart = parityDailyChart(stats, m)
        BabyLogCard {
            Text(chart.title, style = MaterialTheme.typography.titleSmall)
            DailyValueBarChart(chart.values, chart.labels, category.care, chart.description, target = chart.average, unit = chart.unit, labelFormatter = chart.fractionalLabel, emptyMessage = chart.missingHint, onBarClick = { onChartDay(m, it) })
            // Cleared semantics keep the average hint out of accessibility output.
            chart.averageHint?.let { Text(it, Modifier.clearAndSetSemantics {}, color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.labelSmall) }
        }
    }
    // Solid food and water are never in the main feeding metric list, so they only appear here as
    // separate cards.
    if (category == StatsCategory.FEEDING) listOf(StatsFactMetric.SOLID, StatsFactMetric.WATER).forEach { metric ->
        val extraDates = parityExtraRecordedDates(stats, metric)
        // A metric with no recorded dates gets no card at all.
        if (extraDates.isEmpty()) return@forEach
        val care = if (metric == StatsFactMetric.SOLID) CareCategory.SOLID_FOOD else CareCategory.WATER
        val toneExtra = BabyLogTheme.colors.tone(care)
        BabyLogCard(Modifier.testTag("stats-detail-${metric.name.lowercase()}"), surface = toneExtra.soft) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (metric == StatsFactMetric.SOLID) "辅食" else "喝水", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                InfoSheetButton(metric.title, if (metric == StatsFactMetric.WATER) "只汇总明确填写的水量，包含同餐饮水；未填水量不当作0，大致描述不换算成毫升。" else "同一天相邻不超过1小时的辅食记录合为一餐；日期未记录的历史不计入。") { TextButton(onClick = { onMetric(metric) }) { Icon(Icons.Outlined.CalendarMonth, null); Text("统计依据", Modifier.padding(start = 6.dp)) } }
            }
            // Days whose value is null are skipped, so an unrecorded day adds nothing instead of
            // counting as zero.
            val total = stats.days.mapNotNull { StatsFacts.value(stats, it.date, metric) }.sum()
            // For water, extraDates comes from WATER_COUNT, so the card can exist while no amounts
            // were entered; it then shows a "not filled in" text rather than a misleading 0.
            val quantity = if (metric == StatsFactMetric.WATER && StatsFacts.recordedDates(stats, metric).isEmpty()) "未填写具体水量" else statsNumber(total) + metric.unit
            if (metric == StatsFactMetric.WATER) Text("${stats.expanded.sumOf { it.waterCount }}次喝水记录", style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The typical-day figure falls back to a "still accumulating" text while the
                // average is null.
                listOf("本期已记录" to quantity, "记录天数" to "${extraDates.size}天", "有记录日通常" to (StatsFacts.average(stats, metric).value?.let { "${statsNumber(it)}${metric.unit}" } ?: "待积累"))
                    .forEach { (title, number) -> Column(Modifier.weight(1f)) { Text(title, style = MaterialTheme.typography.labelSmall); Text(number, style = MaterialTheme.typography.titleSmall) } }
            }
            Text(parityMetricComparison(stats, metric), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The first entry is the primary metric: FORMULA if any expanded record has formulaMl above 0,
 * else BOTTLE if totalBottleMl is positive, else FEED_COUNT. distinct() drops the second
 * FEED_COUNT in that last case, giving for example [FEED_COUNT, NURSING] instead of three entries.
 */
fun parityMetricFacts(stats: BasicStats, category: StatsCategory): List<StatsFactMetric> = when (category) {
    StatsCategory.FEEDING -> buildList {
        add(
            if (stats.expanded.any { it.formulaMl > 0.0 }) StatsFactMetric.FORMULA
            else if (stats.totalBottleMl > 0) StatsFactMetric.BOTTLE
            else StatsFactMetric.FEED_COUNT
        )
        add(StatsFactMetric.FEED_COUNT)
        if (stats.totalNursingMinutes > 0) add(StatsFactMetric.NURSING)
        if (stats.expanded.any { it.breastBottleMl > 0.0 }) add(StatsFactMetric.BREAST_BOTTLE)
    }.distinct()
    StatsCategory.SLEEP -> listOf(StatsFactMetric.SLEEP, StatsFactMetric.SLEEP_COUNT, StatsFactMetric.NIGHT, StatsFactMetric.WAKES)
    // When poopOnly is set, the diaper view shows only the poop metric.
    StatsCategory.DIAPER -> if (stats.poopOnly) listOf(StatsFactMetric.POOP) else listOf(StatsFactMetric.DIAPER, StatsFactMetric.WET, StatsFactMetric.POOP)
}

/**
 * Water is looked up by WATER_COUNT so entries without a filled amount still mark their date as
 * recorded; every other metric is used as is.
 */
fun parityExtraRecordedDates(stats: BasicStats, metric: StatsFactMetric): Set<LocalDate> =
    StatsFacts.recordedDates(stats, if (metric == StatsFactMetric.WATER) StatsFactMetric.WATER_COUNT else metric)

/**
 * The prefix is "today" or "daily average". FEED_COUNT gets the longer feeding-count label only
 * when it is the primary (first) metric and a plain "count" label otherwise.
 */
private fun metricTitle(day: Boolean, metrics: List<StatsFactMetric>, metric: StatsFactMetric) = "${if (day) "今日" else "日均"}${when(metric){StatsFactMetric.FORMULA->"配方奶";StatsFactMetric.FEED_COUNT->if(metrics.first()==metric)"喂奶次数"else"次数";StatsFactMetric.NURSING->"亲喂时长";else->metric.title}}"

@Composable
private fun MetricCard(
    stats: BasicStats,
    tone: CareTone,
    onMetric: (StatsFactMetric) -> Unit,
    view: StatsView,
    day: Boolean,
    metrics: List<StatsFactMetric>,
    metric: StatsFactMetric,
    primary: Boolean,
    modifier: Modifier = Modifier
) {
        // The value and its unit text come from parityMetricValue; only the 毫升 unit is rewritten
        // to mL for display.
        val value = parityMetricValue(stats, metric)
        val unit = when (value.unit) { "毫升" -> "mL"; else -> value.unit }
        // The whole card and its basis button both call onMetric with this card's metric.
        BabyLogCard(modifier = modifier.testTag("stats-detail-${metric.name.lowercase()}"), surface = if (primary) tone.soft else BabyLogTheme.colors.cardSurface, padding = PaddingValues(14.dp), onClick = { onMetric(metric) }, contentDescription = "查看统计依据") {
            // The info sheet shows the shared view coverage followed by its notes, separated by
            // blank lines, so every card in the category shows the same explanation.
            Row(verticalAlignment = Alignment.CenterVertically) { Text(metricTitle(day, metrics, metric), modifier = Modifier.weight(1f), color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.labelMedium); InfoSheetButton(metricTitle(day, metrics, metric), "${view.coverage}\n\n${view.notes.joinToString("\n\n")}") { TextButton(onClick = { onMetric(metric) }, modifier = Modifier.testTag("stats-basis-${metric.name.lowercase()}")) { Icon(Icons.Outlined.CalendarMonth, null); Text("统计依据", Modifier.padding(start = 6.dp)) } } }
            // No unit text at all is rendered when the unit is empty. Otherwise multi-day views
            // append "/天" to mark a per-day average.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) { Text(value.number, color = if (primary) tone.strong else BabyLogTheme.colors.brandAccent, fontSize = if (primary) 40.sp else 24.sp, lineHeight = if (primary) 48.sp else 34.sp); if (unit.isNotEmpty()) Text(unit + if (day) "" else "/天", Modifier.padding(bottom = 6.dp), style = MaterialTheme.typography.bodySmall) }
            Text(parityMetricComparison(stats, metric), color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.labelSmall)
            // Only the sleep card mentions sleeps still in progress, which are not yet in the
            // duration.
            if (metric == StatsFactMetric.SLEEP && stats.ongoingSleeps > 0) Text("${stats.ongoingSleeps} 条睡眠进行中，醒来后计入时长", style = MaterialTheme.typography.bodySmall)
        }
}

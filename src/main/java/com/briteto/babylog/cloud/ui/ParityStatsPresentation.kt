/*
 * Turns BasicStats into display text for one metric: a headline value, a comparison with the
 * previous period and a daily chart model. SLEEP and NIGHT count as sleep durations and are shown
 * in hours from 60 minutes up and in minutes below that. Other metrics use statsNumber with the
 * metric's own unit. A one-day request reads the last day directly, and longer requests go through
 * the StatsFacts averages.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.BasicStats
import com.briteto.babylog.cloud.records.DayBasicStats
import com.briteto.babylog.cloud.records.StatsFactMetric
import com.briteto.babylog.cloud.records.StatsFacts
import com.briteto.babylog.ui.ParentDateText
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.roundToInt

private const val MinutesPerHour = 60.0

fun StatsFactMetric.isSleepDuration(): Boolean = this == StatsFactMetric.SLEEP || this == StatsFactMetric.NIGHT

// A sleep day with no finished sleep yet but at least one sleep still running.
fun StatsFactMetric.isOngoingOnly(day: DayBasicStats): Boolean =
    this == StatsFactMetric.SLEEP && day.sleepMinutes == 0 && day.ongoingSleeps > 0

/**
 * Drops a trailing ".0" from the statsNumber text, so "2.0" would read "2".
 */
private fun compactDurationNumber(value: Double): String = statsNumber(value).removeSuffix(".0")

/**
 * For example, 90 minutes becomes 1.5 hours, 45 stays in minutes, and 0.03 shows "<0.1" minutes
 * instead of rounding to zero.
 */
fun StatsFactMetric.formatDisplayValue(raw: Double): StatsDisplayValue = if (isSleepDuration()) {
    if (raw >= MinutesPerHour) StatsDisplayValue(compactDurationNumber(raw / MinutesPerHour), "小时")
    else StatsDisplayValue(if (raw > 0 && raw < .05) "<0.1" else compactDurationNumber(raw), "分钟")
} else StatsDisplayValue(statsNumber(raw), unit)

fun parityMetricValue(stats: BasicStats, metric: StatsFactMetric): StatsDisplayValue {
    // Any requestedDays other than 1 uses the period average, with a placeholder when there is
    // none.
    if (stats.requestedDays != 1) return StatsFacts.average(stats, metric).value?.let(metric::formatDisplayValue) ?: StatsDisplayValue("待积累")
    // Requires a non-empty days list when requestedDays is 1.
    val day = stats.days.last()
    if (metric.isOngoingOnly(day)) return StatsDisplayValue("进行中")
    // A value is read only when the day is among the recorded dates; otherwise the null leads to
    // the unrecorded label.
    val value = StatsFacts.recordedDates(stats, metric).takeIf { day.date in it }?.let { StatsFacts.value(stats, day.date, metric) }
    return value?.let(metric::formatDisplayValue) ?: StatsDisplayValue("未记录")
}

fun parityMetricComparison(stats: BasicStats, metric: StatsFactMetric): String {
    if (stats.requestedDays == 1) return "今天尚未结束"
    val old = stats.previous ?: return "上一周期暂不可用"
    if (!StatsFacts.comparable(stats, old, metric)) return "记录不足，暂不对比"
    val current = StatsFacts.comparisonAverage(stats, metric).value ?: return "记录不足，暂不对比"
    val baseline = StatsFacts.comparisonAverage(old, metric).value ?: return "记录不足，暂不对比"
    // The difference of the two comparison averages is checked by magnitude. For example, 480
    // against 420 minutes gives 60, which reads as 1 hour more, while anything under 0.05 counts
    // as equal.
    val delta = current - baseline
    return if (abs(delta) < .05) "与上一个 ${stats.requestedDays} 天相同"
    else "比前 ${stats.requestedDays} 天${if (delta > 0) "多" else "少"} ${metric.formatDisplayValue(abs(delta)).text}"
}

fun parityDailyChart(stats: BasicStats, metric: StatsFactMetric): ParityDailyChart {
    val recorded = StatsFacts.recordedDates(stats, metric)
    // Days that only have a running sleep are shown as "ongoing" instead of a value.
    val ongoingOnly = stats.days.mapNotNull { day -> (day.date in recorded && day.date !in stats.skippedDays && metric.isOngoingOnly(day)).let { if (it) day else null } }.mapTo(mutableSetOf()) { it.date }
    // Unrecorded, skipped and ongoing-only days stay null, so they plot as gaps rather than zeros.
    val values = stats.days.map { day -> if (day.date in recorded && day.date !in stats.skippedDays && day.date !in ongoingOnly) StatsFacts.value(stats, day.date, metric) else null }
    val average = StatsFacts.average(stats, metric).value
    // The average is included so the axis also fits the average line.
    val chartMax = listOfNotNull(values.filterNotNull().maxOrNull(), average).maxOrNull()
    // Sleep durations are charted in hours unless every value stays below one hour.
    val useHours = metric.isSleepDuration() && (chartMax == null || chartMax >= MinutesPerHour)
    val axisUnit = if (useHours) "小时" else metric.unit
    // Non-sleep values are rounded to whole numbers, while sleep minutes keep their fractions.
    val plotValues = values.map { it?.let { value -> if (useHours) value / MinutesPerHour else if (metric.isSleepDuration()) value else value.roundToInt().toDouble() } }
    val averageValue = average?.let { if (useHours) it / MinutesPerHour else if (metric.isSleepDuration()) it else it.roundToInt().toDouble() }
    // Today is resolved in the stats' own zone so the matching row gets its special label.
    val today = stats.asOf.atZone(ZoneId.of(stats.zoneId)).toLocalDate()
    val scope = "\u6bcf\u65e5${metric.title}"
    val rows = stats.days.zip(values).joinToString { (day, value) ->
        val date = if (day.date == today) "\u4eca\u5929" else ParentDateText.shortDate(day.date)
        val valueText = when {
            day.date in ongoingOnly -> "\u8fdb\u884c\u4e2d"
            metric.isSleepDuration() -> value?.let(metric::formatDisplayValue)?.text ?: "\u672a\u8bb0\u5f55"
            else -> value?.let { "${it.roundToInt()}$axisUnit" } ?: "未记录"
        }
        "$date $valueText"
    }
    // Only sleep metrics get the average footnote.
    val averageFootnote = average?.takeIf { metric.isSleepDuration() }?.let {
        "虚线为日均 ${metric.formatDisplayValue(it).text}（今天不纳入日均）"
    }
    val descriptionSuffix = averageFootnote?.let { "；$it" }.orEmpty()
    val accessibilityDescription = "$scope，$rows$descriptionSuffix"
    val footnote = ongoingOnly.isNotEmpty().takeIf { it }?.let { "短虚线表示当天未记录已结束的睡眠" }
    // In hours mode, guide values below 1 are turned back into minutes, so 0.5 shows "30" with a
    // minutes suffix.
    val guideLabel = { value: Double ->
        if (useHours && value < 1) "${compactDurationNumber(value * MinutesPerHour)}分"
        else compactDurationNumber(value)
    }
    return ParityDailyChart(
        scope,
        plotValues,
        stats.days.map { "${it.date.monthValue}/${it.date.dayOfMonth}" },
        averageValue,
        axisUnit,
        accessibilityDescription,
        averageFootnote,
        footnote,
        guideLabel.takeIf { metric.isSleepDuration() },
    )
}

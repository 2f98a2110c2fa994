/*
 * Turns one BasicStats summary into the text and structures shown for a single category: a
 * coverage sentence, totals, average metrics, a chart, per-day lines, notes and a per-day table.
 * statsView is the entry point and calls each private builder once; statsDayTable is also public
 * and builds the table alone. Each builder drops skipped days and days that recordedFor rejects,
 * so those days show as null, "未记录" or "不记录" and never as zero. Averages and recorded dates come
 * from StatsFacts. chart and dayLines treat the last entry of stats.days as today, so days must be
 * non-empty and in ascending date order.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.BasicStats
import com.briteto.babylog.cloud.records.DayBasicStats
import com.briteto.babylog.cloud.records.StatsFactMetric
import com.briteto.babylog.cloud.records.StatsFacts
import com.briteto.babylog.ui.ParentDateText

import java.time.LocalDate
import java.time.ZoneId

import kotlin.math.roundToInt

/**
 * The diaper label switches to the poop wording when only poop is tracked, matching the unit used
 * in statsView.
 */
fun statsCategoryLabel(category: StatsCategory, poopOnly: Boolean): String = when (category) {
    StatsCategory.FEEDING -> "喂养"
    StatsCategory.SLEEP -> "睡眠"
    StatsCategory.DIAPER -> if (poopOnly) "便便" else "尿布"
}

/**
 * Assembles the full view. complete is true only when at least one day is recorded, recorded
 * reaches eligibleDays and no date is flagged as possibly partial.
 */
internal fun statsView(stats: BasicStats, category: StatsCategory): StatsView {
    val single = stats.requestedDays == 1
    val range = if (single) "今天的记录" else "近${stats.requestedDays}天的记录"
    val unit = when (category) {
        StatsCategory.FEEDING -> "喂奶"
        StatsCategory.SLEEP -> "睡眠"
        StatsCategory.DIAPER -> if (stats.poopOnly) "便便" else "尿布"
    }
    // For example, with 7 days, 1 skipped and 5 of the rest passing recordedFor, recorded is 5.
    val recorded = stats.days.count { it.date !in stats.skippedDays && recordedFor(it, category) }
    val coverage = StatsFacts.coverage(stats, category.name.lowercase())
    // Today here comes from asOf in the stats time zone, while chart and dayLines instead use the
    // last entry of days.
    val today = stats.asOf.atZone(ZoneId.of(stats.zoneId)).toLocalDate()
    // Only usable dates before today count, so the sentences report how many finished days feed
    // the daily averages.
    val completed = coverage.usableDates.count { it < today }
    // With eligibleDays 7 of requestedDays 7 this yields "近 7 天 天"-style "近 7 天"; with 5 of 7 it
    // yields "近 7 天中可统计的 5 天".
    val denominator = if (stats.eligibleDays == stats.requestedDays) {
        "近 ${stats.requestedDays}"
    } else {
        "近 ${stats.requestedDays} 天中可统计的 ${stats.eligibleDays}"
    } + " 天"
    val partialText = if (coverage.possiblyPartialDates.isNotEmpty()) {
        " ${coverage.possiblyPartialDates.size}天记录可能较少，日均与对比不纳入。"
    } else ""
    // Branch order matters: the poop-only diaper wording comes first, and the ongoing-sleep
    // message is checked before the single-day cases so it wins even for one day.
    val coverageText = when {
        category == StatsCategory.DIAPER && stats.poopOnly -> when {
            single && recorded > 0 -> "今天已有记录；当前仅记录便便，小便情况未知。"
            single -> "今天还没有记录。"
            recorded == 0 -> "${denominator}还没有记录。"
            recorded >= stats.eligibleDays -> "${denominator}每天都有记录，便便日均按已结束且可用的 $completed 天计算。"
            else -> "${denominator}中有 $recorded 天有记录，便便日均按已结束且可用的 $completed 天计算。"
        }
        // This case exists because recordedFor rejects days whose only sleep is still running, so
        // recorded can be 0 while a sleep is in progress.
        category == StatsCategory.SLEEP && recorded == 0 && stats.ongoingSleeps > 0 -> "宝宝正在睡，醒来后计入时长。"
        single && recorded > 0 -> "今天已有${unit}记录。"
        single -> "今天还没有${unit}记录。"
        recorded == 0 -> "${denominator}还没有${unit}记录。"
        recorded >= stats.eligibleDays -> "${denominator}每天都有${unit}记录。"
        else -> "${denominator}中有 $recorded 天记录了${unit}，日均按已结束且可用的 $completed 天计算。"
    } + partialText
    // Uses the same filter as recorded, so values.size equals recorded.
    val values = stats.days.filter { it.date !in stats.skippedDays && recordedFor(it, category) }
    return StatsView(
        title = range,
        categoryLabel = statsCategoryLabel(category, stats.poopOnly),
        coverage = coverageText,
        complete = recorded > 0 && recorded >= stats.eligibleDays && coverage.possiblyPartialDates.isEmpty(),
        totals = totals(stats, category),
        metrics = if (recorded == 0) emptyList() else metrics(
            stats, category, recorded, single, values,
        ),
        chart = if (single || recorded == 0) null else chart(stats, category, recorded),
        dayLines = dayLines(stats),
        notes = notes(stats),
        dates = stats.days.map { it.date },
        dayTable = statsDayTable(stats, category),
    )
}

/**
 * A sleep day counts only if it has finished minutes or no ongoing sleep. A day with
 * sleepRecorded, 0 minutes and 1 ongoing sleep returns false.
 */
private fun recordedFor(day: DayBasicStats, category: StatsCategory): Boolean = when (category) {
    StatsCategory.FEEDING -> day.feedingRecorded
    StatsCategory.SLEEP ->
        day.sleepRecorded && (day.sleepMinutes != 0 || day.ongoingSleeps <= 0)
    StatsCategory.DIAPER -> day.diaperRecorded
}

private fun totals(stats: BasicStats, category: StatsCategory): String = when (category) {
    StatsCategory.FEEDING ->
        if (stats.feedingRecordedDays == 0) "暂无奶类记录"
        else "合计：瓶喂 ${stats.totalBottleMl} 毫升 · 亲喂 ${stats.totalNursingMinutes} 分钟 ·" +
            " ${stats.totalMilkSessions} 次喂养"
    // Sleep totals still show when only ongoing sleeps exist, adding the count of ongoing entries.
    StatsCategory.SLEEP ->
        if (stats.sleepRecordedDays == 0 && stats.ongoingSleeps == 0) "暂无睡眠记录"
        else "合计：已完成 ${hoursMinutes(stats.totalSleepMinutes)}" +
            if (stats.ongoingSleeps > 0) " · ${stats.ongoingSleeps} 条进行中" else ""
    StatsCategory.DIAPER -> when {
        stats.poopOnly && stats.diaperRecordedDays == 0 ->
            "暂无便便记录 · 当前仅记录便便，小便情况未知"
        stats.poopOnly ->
            "合计：有便 ${stats.poopDiapers} 次 · 当前仅记录便便，小便情况未知"
        stats.diaperRecordedDays == 0 -> "暂无尿布记录"
        else -> "合计：${stats.diaperChanges} 次更换 · 有尿 ${stats.wetDiapers} 次 · 有便 ${stats.poopDiapers} 次"
    }
}

private fun metrics(
    stats: BasicStats,
    category: StatsCategory,
    recorded: Int,
    single: Boolean,
    days: List<DayBasicStats>,
): List<StatsMetric> {
    // For a single day the whole total is shown. Otherwise the StatsFacts average is shown, or
    // "待积累" when it has no value. Minutes are formatted as hours and minutes, millilitres are
    // rounded to an integer, and everything else gets one decimal.
    fun metric(
        daily: String,
        total: String,
        fact: StatsFactMetric,
        whole: Int,
        minutes: Boolean = false,
        scope: String? = null,
    ): StatsMetric {
        val average = StatsFacts.average(stats, fact)
        val value = if (single) whole.toDouble() else average.value
        val shown = when {
            value == null -> "待积累"
            minutes -> hoursMinutes(value.roundToInt())
            fact.unit == "毫升" -> value.roundToInt().toString()
            else -> oneDecimal(value)
        }
        val exactScope = scope?.let { " · $it" }.orEmpty()
        return StatsMetric(
            caption = if (single) total else daily,
            value = shown,
            unit = if (minutes || value == null) "" else fact.unit,
            note = if (single) scope else "${average.dates.size}个已结束可用记录日$exactScope",
            fact = fact,
        )
    }
    return when (category) {
        StatsCategory.FEEDING -> buildList {
            // The feed count is always listed. Bottle and nursing appear only when their totals
            // are above zero.
            add(metric("日均喂奶", "喂奶", StatsFactMetric.FEED_COUNT, stats.totalMilkSessions, scope = "1小时内连续记录合并计次"))
            if (stats.totalBottleMl > 0) add(metric("日均瓶喂", "瓶喂", StatsFactMetric.BOTTLE, stats.totalBottleMl))
            if (stats.totalNursingMinutes > 0) add(
                metric("日均亲喂", "亲喂", StatsFactMetric.NURSING, stats.totalNursingMinutes),
            )
        }
        StatsCategory.SLEEP -> buildList {
            add(metric("日均睡眠", "睡眠", StatsFactMetric.SLEEP, stats.totalSleepMinutes, minutes = true, scope = "只计已结束睡眠"))
            // The ongoing-sleep metric is built directly with its count, bypassing averages.
            if (stats.ongoingSleeps > 0) add(StatsMetric("进行中", stats.ongoingSleeps.toString(), "条", "醒来后计入时长", StatsFactMetric.SLEEP_COUNT))
        }
        StatsCategory.DIAPER ->
            if (stats.poopOnly) listOf(metric("日均有便", "有便", StatsFactMetric.POOP, stats.poopDiapers, scope = "仅便便范围"))
            else listOf(
                metric("日均换尿布", "换尿布", StatsFactMetric.DIAPER, stats.diaperChanges),
                metric("日均有便", "有便", StatsFactMetric.POOP, stats.poopDiapers),
            )
    }
}

private fun chart(stats: BasicStats, category: StatsCategory, recorded: Int): StatsChart {
    val today = stats.days.last().date
    val labels = stats.days.map { if (it.date == today) "今天" else it.date.dayOfMonth.toString() }
    // Feeding charts one series, preferring bottle, then nursing, then session count.
    val (title, unit, selector) = when (category) {
        StatsCategory.FEEDING -> when {
            stats.totalBottleMl > 0 -> Triple("每日瓶喂量", "毫升", DayBasicStats::bottleMl)
            stats.totalNursingMinutes > 0 -> Triple("每日亲喂时长", "分钟", DayBasicStats::nursingMinutes)
            else -> Triple("每日喂奶次数", "次", DayBasicStats::milkSessions)
        }
        StatsCategory.SLEEP -> Triple("每日睡眠时长", "", DayBasicStats::sleepMinutes)
        StatsCategory.DIAPER -> if (stats.poopOnly) {
            Triple("每日有便次数", "次", DayBasicStats::poopDiapers)
        } else {
            Triple("每日换尿布次数", "次", DayBasicStats::diaperChanges)
        }
    }
    val values = chartValues(stats, category, selector)
    // The fact choice mirrors the series choice above, so the dashed average matches the plotted
    // values.
    val fact = when (category) {
        StatsCategory.FEEDING -> when {
            stats.totalBottleMl > 0 -> StatsFactMetric.BOTTLE
            stats.totalNursingMinutes > 0 -> StatsFactMetric.NURSING
            else -> StatsFactMetric.FEED_COUNT
        }
        StatsCategory.SLEEP -> StatsFactMetric.SLEEP
        StatsCategory.DIAPER -> if (stats.poopOnly) StatsFactMetric.POOP else StatsFactMetric.DIAPER
    }
    // The average is rounded to a whole number and is null when no usable finished day exists,
    // which also drops the subtitle.
    val average = StatsFacts.average(stats, fact).value?.roundToInt()
    val chartDescription = stats.days.zip(values).joinToString("，") { (day, value) ->
        val dayLabel = dayName(day.date, today)
        // A null value reads "进行中" for a sleep day with an ongoing sleep, and "未记录" otherwise.
        val amount = value?.let { chartFormat(category, unit, it) }
            ?: if (category == StatsCategory.SLEEP && day.ongoingSleeps > 0) "进行中" else "未记录"
        "$dayLabel $amount"
    }
    val averageText = average?.let { "；日均 ${chartFormat(category, unit, it)}" }
        ?: "；暂没有可用的已结束记录日日均"
    return StatsChart(
        title = title,
        subtitle = average?.let {
            "虚线为日均 ${chartFormat(category, unit, it)}（今天不纳入日均）"
        },
        values = values,
        labels = labels,
        average = average,
        description = "$title，$chartDescription$averageText",
        fact = fact,
        axisUnit = if (category == StatsCategory.SLEEP) "分钟" else unit,
    )
}

/**
 * Skipped or unrecorded days map to null rather than 0, so they are left out of the chart instead
 * of drawn as zero.
 */
private fun chartValues(
    stats: BasicStats,
    category: StatsCategory,
    selector: (DayBasicStats) -> Int,
): List<Int?> = stats.days.map { day ->
    if (day.date in stats.skippedDays || !recordedFor(day, category)) null else selector(day)
}

private fun chartFormat(category: StatsCategory, unit: String, value: Int): String =
    if (category == StatsCategory.SLEEP) hoursMinutes(value) else "$value $unit"

private fun dayLines(stats: BasicStats): List<String> {
    val today = stats.days.last().date
    // asReversed lists the newest day first.
    return stats.days.asReversed().map { day ->
        val dayLabel = dayName(day.date, today)
        if (day.date in stats.skippedDays) {
            return@map "$dayLabel · 已标记不记录"
        }
        val feeding = if (day.feedingRecorded) "瓶喂 ${day.bottleMl} 毫升 / 亲喂 ${day.nursingMinutes} 分钟"
        else "喂奶未记录"
        val sleep = when {
            // This must precede the generic recorded case so a day with only a running sleep reads
            // as in progress instead of "0分钟".
            day.sleepRecorded && day.sleepMinutes == 0 && day.ongoingSleeps > 0 -> "睡眠进行中"
            day.sleepRecorded -> "睡眠 ${hoursMinutes(day.sleepMinutes)}"
            else -> "睡眠未记录"
        }
        val diaper = when {
            stats.poopOnly && day.diaperRecorded -> "便便 ${day.poopDiapers} 次"
            stats.poopOnly -> "便便未记录"
            day.diaperRecorded -> "尿布 ${day.diaperChanges} 次"
            else -> "尿布未记录"
        }
        "$dayLabel · $feeding · $sleep · $diaper"
    }
}

/**
 * Fixed explanatory notes, plus lines added only when skipped days or unsupported records exist.
 */
private fun notes(stats: BasicStats): List<String> = buildList {
    add("相邻喂奶记录间隔不超过1小时计为一次，归在第一次喂奶当天。跨夜睡眠分别计入两天；请检查时间是否重叠，重复记录也会计入总时长。")
    add("日均只按已结束且可用的记录日计算，今天不纳入日均；可能不完整的记录日保留原值供核对。没有记录的日子标为未记录，不当作0。")
    if (stats.skippedDays.isNotEmpty()) add("${stats.skippedDays.size}天已标记不记录，不纳入记录天数。")
    add(stats.limitation)
    if (stats.unsupportedRecords > 0) add("另有${stats.unsupportedRecords}条其他记录，保留在时间轴供查看。")
    add("设备时区：${stats.zoneId}")
    add("更新于 ${ParentDateText.shortDateTime(stats.asOf, ZoneId.of(stats.zoneId))}")
}

private fun dayName(date: LocalDate, today: LocalDate): String = when (date) {
    today -> "今天"
    today.minusDays(1) -> "昨天"
    else -> ParentDateText.shortDate(date)
}

/**
 * For example, 45 gives "45分钟", 120 gives "2小时" and 135 gives "2小时15分".
 */
private fun hoursMinutes(minutes: Int): String {
    if (minutes < 60) return "${minutes}分钟"
    val remainder = minutes % 60
    return if (remainder == 0) "${minutes / 60}小时" else "${minutes / 60}小时${remainder}分"
}

/**
 * Rounds to tenths first: 2.46 becomes 25 tenths, giving "2.5", and 3.04 becomes 30 tenths, giving
 * "3".
 */
private fun oneDecimal(value: Double): String {
    val tenths = (value * 10).roundToInt()
    val whole = tenths / 10
    val decimal = tenths % 10
    return if (decimal == 0) "$whole" else "$whole.$decimal"
}

/**
 * Builds a table with one column per metric and one row per day. Water and solid columns are
 * offered only when StatsFacts has recorded dates for them.
 */
fun statsDayTable(stats: BasicStats, category: StatsCategory): StatsDayTable {
    val candidates = when (category) {
        StatsCategory.FEEDING -> listOf(
            StatsFactMetric.BOTTLE, StatsFactMetric.NURSING,
            StatsFactMetric.FEED_COUNT,
        ) + listOf(StatsFactMetric.WATER, StatsFactMetric.SOLID).filter {
            StatsFacts.recordedDates(stats, it).isNotEmpty()
        }
        StatsCategory.SLEEP -> listOf(
            StatsFactMetric.SLEEP, StatsFactMetric.SLEEP_COUNT,
            StatsFactMetric.NIGHT, StatsFactMetric.WAKES,
        )
        StatsCategory.DIAPER -> if (stats.poopOnly) {
            listOf(StatsFactMetric.POOP)
        } else listOf(StatsFactMetric.DIAPER, StatsFactMetric.WET, StatsFactMetric.POOP)
    }
    val recorded = candidates.associateWith { StatsFacts.recordedDates(stats, it) }
    // Keep only columns with a non-zero value on some day, or an ongoing sleep on a counted day.
    val metrics = candidates.filter { metric ->
        stats.days.any { day ->
            val value = value(metric, day, stats, recorded)
            // A null and a zero are treated alike, so a column needs some real non-zero value. The
            // sleep column is also kept when a counted day has an ongoing sleep.
            if ((value ?: 0.0) != 0.0) {
                true
            } else {
                metric == StatsFactMetric.SLEEP &&
                    day.ongoingSleeps > 0 &&
                    day.date !in stats.skippedDays
            }
        }
    }
    val labels = mapOf(
        StatsFactMetric.BOTTLE to "瓶喂", StatsFactMetric.NURSING to "亲喂",
        StatsFactMetric.FEED_COUNT to "喂奶", StatsFactMetric.SLEEP to "睡眠",
        StatsFactMetric.SLEEP_COUNT to "睡眠次数",
        StatsFactMetric.NIGHT to "夜间睡眠", StatsFactMetric.WAKES to "已记夜醒",
        StatsFactMetric.DIAPER to "换尿布", StatsFactMetric.WET to "有尿",
        StatsFactMetric.POOP to "有便", StatsFactMetric.WATER to "已填水量",
        StatsFactMetric.SOLID to "辅食",
    )
    val columns = metrics.map { metric ->
        StatsDayColumn(metric, labels.getValue(metric), if (metric.isSleepDuration()) "" else metric.unit)
    }
    val rows = stats.days.asReversed().map { day ->
        val values = metrics.associateWith { metric ->
            when {
                day.date in stats.skippedDays -> "不记录"
                // The ongoing check comes before the value lookup, so a running sleep shows "进行中"
                // instead of a number or "未记录".
                metric.isOngoingOnly(day) -> "进行中"
                else -> value(metric, day, stats, recorded)?.let { raw ->
                    val display = metric.formatDisplayValue(raw)
                    // Sleep durations use the formatted text, while other metrics use only the
                    // number, since the unit sits in the column header.
                    if (metric.isSleepDuration()) display.text else display.number
                } ?: "未记录"
            }
        }
        StatsDayRow(day.date, values, day.date in stats.skippedDays)
    }
    return StatsDayTable(columns, rows)
}

/**
 * Returns null for skipped dates and for dates not in the metric's recorded set, so the table can
 * tell an unrecorded day apart from a recorded zero.
 */
private fun value(
    metric: StatsFactMetric, day: DayBasicStats, stats: BasicStats,
    recorded: Map<StatsFactMetric, Set<LocalDate>>,
): Double? = if (day.date in stats.skippedDays || day.date !in recorded.getValue(metric)) null
else StatsFacts.value(stats, day.date, metric)

/*
 * Renders one calendar day of care records: a chart of when each kind of record happened, four
 * six-hour summary cards, and a dialog that lists the records behind a tapped chart point.
 * DayTimeline builds a DayTimelineProjection from the events, day and zone, and then passes it to
 * DayDistributionChart. It also uses that projection to filter the period cards, so the chart and
 * the cards always describe the same data. Taps in the chart set selectedRecords, which opens the
 * dialog. Picking a row in the dialog closes it and hands the event to onEvent.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CareIconBadge
import com.briteto.babylog.ui.EmptyState
import com.briteto.babylog.ui.InfoSheetButton
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.StatusBanner
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonNull
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

@Composable
fun DayTimeline(
    events: List<CloudEvent>,
    day: LocalDate,
    zone: ZoneId,
    dayComplete: Boolean,
    onEvent: (CloudEvent) -> Unit,
    modifier: Modifier = Modifier,
    onHourClick: (Int) -> Unit = {},
) {
    // Keyed on day and zone so that switching days starts from a fresh clock reading; the effect
    // below keeps it current.
    var now by remember(day, zone) { mutableStateOf(Instant.now()) }
    // A sleep counts as ongoing when its data has no "sleep_end" key or holds an explicit JSON
    // null there.
    val hasOngoing = events.any { event ->
        event.type == "sleep" && event.data["sleep_end"].let { it == null || it == JsonNull }
    }
    // While a sleep is still running, refresh the current time every 30 seconds.
    LaunchedEffect(day, zone, events) {
        // The do-while runs its body once even with no ongoing sleep, so now is refreshed every
        // time day, zone or events change. hasOngoing is derived from events, which is an effect
        // key, so a finished sleep restarts the effect and the loop stops.
        do {
            now = Instant.now()
            if (hasOngoing) delay(30_000L)
        } while (hasOngoing)
    }
    // Because now is a key, each 30-second tick re-projects the day, which lets an open sleep bar
    // grow toward the current time.
    val projection = remember(events, day, zone, now) {
        projectDayTimeline(events, day, zone, now)
    }
    // Cleared whenever the day or the events change, so the dialog never shows records from a
    // stale projection.
    var selectedRecords by remember(day, events) { mutableStateOf<List<CloudEvent>>(emptyList()) }
    val colors = BabyLogTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("timeline-day-view"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (!dayComplete) {
            StatusBanner(
                "这一天的记录尚未全部加载，分布图只显示已加载的记录。跨夜睡眠也可能尚未加载。",
                modifier = Modifier.testTag("timeline-day-incomplete"),
            )
        }
        BabyLogCard(padding = PaddingValues(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("当天分布", Modifier.weight(1f).semantics { heading() }, style = MaterialTheme.typography.titleMedium)
                InfoSheetButton(
                    title = "当天分布",
                    text = "睡眠用时间段表示，其他记录用圆点表示。同次喂奶合并显示。分布和时段摘要来自同一份当天记录，未加载完整时只显示已加载部分。",
                )
            }
            // Days that cross a daylight-saving change are not 86,400 seconds long. For example, a
            // 23-hour day has daySeconds 82,800, and 82,800 / 3,600 gives the "23" shown in the
            // note.
            if (projection.daySeconds != 86_400L) {
                Text(
                    text = "这天因时区调整实际有${projection.daySeconds / 3_600}小时，按发生顺序显示。",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The chart reports the tapped record list here, and a non-empty list opens the
            // AlertDialog further down.
            DayDistributionChart(projection, zone) { selectedRecords = it }
        }
        // The empty state is chosen only when the projection has neither timed items nor date-only
        // records, and its wording depends on whether the day finished loading.
        if (projection.timed.isEmpty() && projection.dateOnly.isEmpty()) {
            EmptyState(
                title = if (dayComplete) "这天没有可定位的记录" else "已加载的记录里没有这天的内容",
                subtitle = if (dayComplete) {
                    "选择其他日期查看；日期未确定的历史记录不会放进当天分布。"
                } else {
                    "加载这一天的完整记录后再查看。"
                },
                category = CareCategory.OTHER,
            )
        }
        Text("时段摘要", style = MaterialTheme.typography.titleMedium)
        // Four fixed six-hour windows, each labelled by its start hour.
        listOf(0 to "凌晨", 6 to "上午", 12 to "下午", 18 to "晚上").forEach { (startHour, label) ->
            val start = day.atTime(startHour, 0).atZone(zone).toInstant()
            // The last window ends at projection.end instead of day.atTime(24, 0). LocalTime does
            // not accept hour 24, and projection.end also covers days with shifted lengths.
            val end = if (startHour == 18) projection.end else day.atTime(startHour + 6, 0).atZone(zone).toInstant()
            // Markers are assigned by start time to the half-open window [start, end), so a record
            // at exactly 06:00 belongs to the 06–12 card only.
            val markers = projection.markers.filter { it.start >= start && it.start < end }
            // Timed items are kept when they overlap the window at all, so one sleep from 23:00 to
            // 07:00 appears in both the 18–24 card and the 00–06 card. Items without an end are
            // left out.
            val timed = projection.timed.filter { it.end != null && it.start < end && it.end > start }
            // Each timed item's length is clipped to the window before the longest is chosen. A
            // sleep from 04:30 to 07:15 counts as 75 minutes in the 06–12 card (06:00–07:15) and
            // 90 minutes in the 00–06 card.
            val longestSleep = timed.maxOfOrNull { item ->
                val clippedStart = maxOf(item.start, start)
                val clippedEnd = minOf(item.end!!, end)
                Duration.between(clippedStart, clippedEnd).toMinutes()
            }?.toInt()
            val feedCount = markers.count { it.event.type == "feeding" }
            val diaperCount = markers.count { it.event.type == "diaper" }
            // Only non-zero parts are kept. If none remain, the card says there are no records, or
            // gives the count of other markers when there are some.
            val summary = listOfNotNull(
                longestSleep?.let { "最长睡眠 ${durationText(it)}" },
                feedCount.takeIf { it > 0 }?.let { "喂养 $it 次" },
                diaperCount.takeIf { it > 0 }?.let { "换尿布 $it 次" },
            ).ifEmpty { if (markers.isEmpty()) listOf("没有记录") else listOf("其他记录 ${markers.size} 次") }
                .joinToString(" · ")
            // Remembered per callback and hour, so the card's onClick lambda keeps the same
            // identity across recompositions.
            val goToHour = remember(onHourClick, startHour) { { onHourClick(startHour) } }
            BabyLogCard(
                modifier = Modifier.testTag("timeline-period-$startHour"),
                onClick = goToHour,
                padding = PaddingValues(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Hours are zero-padded, giving titles such as "上午 06–12".
                        Text(
                            "$label ${startHour.toString().padStart(2, '0')}–${(startHour + 6).toString().padStart(2, '0')}",
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(summary, style = MaterialTheme.typography.bodySmall)
                    }
                    (markers.map { if (it.event.type == "feeding") CareCategory.FEED else it.event.careCategory() } +
                        timed.map { CareCategory.SLEEP })
                        .groupingBy { it }
                        .eachCount()
                        .forEach { (category, count) ->
                            Text("●$count ", color = colors.tone(category).strong, style = MaterialTheme.typography.labelSmall)
                        }
                    // The dot counts before this chevron come from markers mapped to categories
                    // (feedings forced to FEED) plus one SLEEP entry per overlapping timed item,
                    // counted per category.
                    Text("›")
                }
            }
        }
        // A footnote is shown only when the projection reports that it dropped records whose date
        // is not known.
        if (projection.excludesUnknownDates) {
            Text(
                "日期不明确的历史记录未放入当天分布。",
                modifier = Modifier.testTag("timeline-day-unknown-date"),
                color = colors.secondaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // The dialog exists only while selectedRecords is non-empty; dismissing it or pressing the
    // button empties the list.
    if (selectedRecords.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { selectedRecords = emptyList() },
            confirmButton = { TextButton(onClick = { selectedRecords = emptyList() }) { Text("关闭") } },
            title = { Text("这段时间的记录") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    selectedRecords.forEach { event ->
                        DayTimelineRecordRow(event, time = ParentDateText.time(event.timestamp, zone)) {
                            // The dialog is cleared first, so it is already closing when onEvent
                            // navigates away or opens the record.
                            selectedRecords = emptyList()
                            onEvent(it)
                        }
                    }
                }
            },
        )
    }
}

/**
 * Draws one row per care category, each row with a Canvas. Bars mark timed items and dots mark
 * point records. A tap selects the closest record in that row and reports its events through
 * onSelect.
 */
@Composable
private fun DayDistributionChart(
    projection: DayTimelineProjection,
    zone: ZoneId,
    onSelect: (List<CloudEvent>) -> Unit,
) {
    val colors = BabyLogTheme.colors
    // Timed items without an end are skipped. Markers are rebuilt as items from just their event
    // and start, so they draw as dots. Rows are grouped by category with feedings forced to FEED,
    // and sorted so SLEEP comes first, then by category ordinal.
    val items = (projection.timed.filter { it.end != null } + projection.markers.map { DayTimelineItem(it.event, it.start) })
        .groupBy { item -> if (item.event.type == "feeding") CareCategory.FEED else item.event.careCategory() }
        .toList()
        .sortedBy { (category, _) -> if (category == CareCategory.SLEEP) -1 else category.ordinal }
    // Tick ratios come from the projection, so on a shifted-length day the 06, 12 and 18 ticks are
    // not evenly spaced. The 24 tick uses projection.end.
    val ticks = listOf(0, 6, 12, 18, 24).map { hour ->
        val instant = if (hour == 24) projection.end else projection.day.atTime(hour, 0).atZone(zone).toInstant()
        val ratio = projection.ratio(instant)
        ratio to "%02d".format(hour)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                contentDescription = "当天时间分布，共${projection.timed.size}条有具体时间的记录。睡眠为时间段，同次喂奶合并为一个圆点。下方可逐条查看。"
            },
    ) {
        Row {
            // This 64dp spacer matches the width of each row's icon column below, so the tick
            // labels line up with the canvases.
            Spacer(Modifier.width(64.dp))
            BoxWithConstraints(Modifier.weight(1f).height(24.dp)) {
                // Each 40dp label starts at (maxWidth − 40dp) × ratio, which puts its centre at
                // 20dp + ratio × (maxWidth − 40dp). That is the same position the Canvas uses for
                // its tick line, with its 20dp inset and width minus twice the inset.
                ticks.forEach { (ratio, label) ->
                    Text(
                        label,
                        modifier = Modifier.width(40.dp).offset(x = (maxWidth - 40.dp) * ratio),
                        color = colors.secondaryText,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        if (items.isEmpty()) {
            Text(
                "暂无可标在时刻上的记录",
                modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
                color = colors.secondaryText,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        items.forEach { (category, categoryItems) ->
            val tone = colors.tone(category)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.width(64.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(category.icon, null, Modifier.size(18.dp), tint = tone.strong)
                    // The row caption is taken from the first record in the category.
                    Text(categoryItems.first().event.displayTitle(), color = colors.secondaryText, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
                }
                Canvas(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .background(tone.soft, RoundedCornerShape(10.dp))
                        .testTag("timeline-chart-${category.name}")
                        .pointerInput(projection, categoryItems) {
                            detectTapGestures { offset ->
                                val inset = 20.dp.toPx()
                                val chartWidth = maxOf(size.width - inset * 2, 1f)
                                // The tap x is clamped into the item's span, so a tap inside a bar
                                // gives distance 0 and a tap beside it gives the gap to the nearer
                                // edge. For example, with width 340px and a 20px inset, chartWidth
                                // is 300; a dot at ratio 0.25 sits at x = 95, so a tap at 100 is
                                // 5px away.
                                fun distance(item: DayTimelineItem): Float {
                                    val x = inset + projection.ratio(item.start) * chartWidth
                                    val end = item.end?.let { inset + projection.ratio(it) * chartWidth } ?: x
                                    // maxOf keeps the clamp range valid for dots, where end equals
                                    // x, and if an end maps left of its start.
                                    return abs(offset.x - offset.x.coerceIn(x, maxOf(x, end)))
                                }
                                // An empty row has no nearest item, so the tap is ignored.
                                val tapped = categoryItems.minByOrNull(::distance) ?: return@detectTapGestures
                                // If the tapped record belongs to a marker, every event grouped
                                // into that marker is listed, such as a merged feeding. Otherwise
                                // only the tapped event is listed.
                                onSelect(projection.markers.find { it.event.id == tapped.event.id }?.events ?: listOf(tapped.event))
                            }
                        },
                ) {
                    val inset = 20.dp.toPx()
                    // Floored at 1px so that ratios still map to finite positions on a very narrow
                    // canvas.
                    val chartWidth = maxOf(size.width - inset * 2, 1f)
                    ticks.forEach { (ratio, _) ->
                        val x = inset + ratio * chartWidth
                        drawLine(colors.hairline, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
                    }
                    // The dashed current-time line is drawn only when the projected day is today
                    // in the given zone. Its position is read from the clock at draw time.
                    if (projection.day == LocalDate.now(zone)) {
                        val x = inset + projection.ratio(Instant.now()) * chartWidth
                        drawLine(
                            colors.secondaryText,
                            Offset(x, 0f),
                            Offset(x, size.height),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                        )
                    }
                    categoryItems.forEach { item ->
                        val left = inset + projection.ratio(item.start) * chartWidth
                        val end = item.end
                        if (end == null) {
                            // Point records are 4dp-radius dots centred vertically.
                            drawCircle(tone.strong, radius = 4.dp.toPx(), center = Offset(left, size.height / 2f))
                        } else {
                            val right = inset + projection.ratio(end) * chartWidth
                            // Bars are 14dp tall and centred. Their width is raised to at least
                            // 2dp, so a one-minute sleep that maps to a fraction of a pixel stays
                            // visible.
                            drawRoundRect(
                                color = tone.tint,
                                topLeft = Offset(left, size.height / 2f - 7.dp.toPx()),
                                size = Size(maxOf(right - left, 2.dp.toPx()), 14.dp.toPx()),
                                cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Formats a time for display relative to the projected day. The day's exact end becomes "24:00"
 * instead of wrapping to the next day's 00:00.
 */
private fun dayTimelineTime(time: Instant, projection: DayTimelineProjection, zone: ZoneId): String {
    if (time == projection.end) return "24:00"
    val zoned = time.atZone(zone)
    val local = ParentDateText.time(zoned.toLocalTime())
    // On a day with a shifted length, a local clock time can occur twice or be skipped, so the UTC
    // offset is appended to tell the two apart.
    return if (projection.daySeconds == 86_400L) local else "$local（UTC${zoned.offset.id}）"
}

@Composable
private fun DayTimelineRecordRow(event: CloudEvent, time: String, onClick: (CloudEvent) -> Unit) {
    // Used as the card's accessibility description, so screen readers announce which record the
    // row opens.
    val description = "查看${event.displayTitle()}"
    BabyLogCard(
        modifier = Modifier.testTag("timeline-day-event-${event.id}"),
        onClick = { onClick(event) },
        contentDescription = description,
        padding = PaddingValues(12.dp),
    ) {
        Row(
            modifier = Modifier.heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            CareIconBadge(event.careCategory(), size = 36.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(time, color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.labelMedium)
                Text(event.displayTitle(), style = MaterialTheme.typography.titleSmall)
                // Details are shown for every type except sleep.
                if (event.type != "sleep") {
                    Text(event.displayDetail(), color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

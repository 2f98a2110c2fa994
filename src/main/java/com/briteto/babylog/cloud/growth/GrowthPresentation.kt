/*
 * Turns a baby's cloud events into overview data and into the short texts the growth screens show.
 * build drops deleted events, other babies' events and repeated ids. It orders the rest by known
 * date, then recency, and splits them into measurements, a milestone summary and vaccine events.
 * trendPoints, eligibleChartPoints and latest then read from that data. Two top-level helpers
 * suggest recent vaccine manufacturers and trim vaccine notes.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.text

import java.text.Normalizer
import java.util.Locale
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.GrowthMilestoneCatalog
import com.briteto.babylog.cloud.model.GrowthVaccineCatalog
import com.briteto.babylog.ui.ParentDateText
import com.briteto.babylog.ui.displayMeasurement
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Offers up to four manufacturer names from this baby's other non-deleted vaccine events, newest
 * first, with id as a final tie-break. Names are trimmed, and empty ones or those over 40 code
 * points are dropped. Duplicates are matched on an NFC, whitespace-collapsed, lowercased key, and
 * the first spelling seen is kept. For example "Foo  Lab" and "foo lab" become one entry shown as
 * "Foo  Lab".
 */
internal fun vaccineManufacturerSuggestions(
    events: List<CloudEvent>,
    babyId: String,
    excludedEventId: String?,
): List<String> = events
    .asSequence()
    .filter {
        it.babyId == babyId &&
            it.type == "vaccine" &&
            !it.deleted &&
            it.id != excludedEventId
    }
    .sortedWith(compareByDescending<CloudEvent> { it.timestamp }.thenByDescending { it.updatedAt }.thenBy { it.id })
    .mapNotNull { event -> event.data.text("manufacturer")?.trim()?.takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= 40 } }
    .distinctBy { manufacturerWhitespace.replace(Normalizer.normalize(it, Normalizer.Form.NFC), " ").lowercase(Locale.ROOT) }
    .take(4)
    .toList()

/**
 * Null, empty or whitespace-only notes all yield null rather than an empty string.
 */
internal fun vaccineNotePreview(notes: String?): String? = notes?.trim()?.takeIf { it.isNotEmpty() }

private val manufacturerWhitespace = Regex("\\s+")

object GrowthPresentation {
    fun build(baby: CloudBaby, events: List<CloudEvent>, zone: ZoneId = ZoneId.systemDefault()): GrowthOverviewData {
        // A repeated id keeps its first occurrence in the input list, before any sorting.
        val unique = events.filter { !it.deleted && it.babyId == baby.id }.distinctBy { it.id }
        // Descending on a Boolean puts true first, so events whose date_known is explicitly false
        // sink below all dated ones. Within each group, newer timestamp and then newer updatedAt
        // lead.
        val ordered = unique.sortedWith(compareByDescending<CloudEvent> { knownDate(it) }.thenByDescending { it.timestamp }.thenByDescending { it.updatedAt })
        val measurements = ordered
            .filter { it.type == "measurement" }
            .map {
                // The calendar day in the given zone drives both the age and the one-per-day
                // grouping in trendPoints.
                val date = it.timestamp.atZone(zone).toLocalDate()
                GrowthMeasurement(
                    event = it,
                    date = date,
                    age = GrowthAge.resolve(baby, date, zone),
                )
            }
            .filter { point -> listOf(GrowthMetric.WEIGHT, GrowthMetric.LENGTH, GrowthMetric.HEAD).any { point.value(it) != null } }
        return GrowthOverviewData(
            measurements = measurements,
            milestones = milestoneSummary(ordered.filter { it.type == "milestone" }),
            vaccines = ordered.filter { it.type == "vaccine" },
            totalMeasurementRecords = measurements.size,
        )
    }

    // Weight-for-length points also need a length value. The result is ascending by date, unlike
    // data.measurements.
    fun trendPoints(data: GrowthOverviewData, metric: GrowthMetric): List<GrowthMeasurement> {
        // Keeps one point per calendar day among the records that hold the metric. Clinic or
        // hospital beats an unknown source, which beats home. Ties go to the later timestamp,
        // then updatedAt, then id.
        val best = data.measurements
            .filter { point ->
                point.value(metric) != null &&
                    (metric != GrowthMetric.WEIGHT_LENGTH || point.value(GrowthMetric.LENGTH) != null)
            }
            .groupBy { it.date }
            .values
            .map { group ->
                group.maxWith(compareBy<GrowthMeasurement> { sourcePriority(it.event.data.text("measurement_source")) }
                    .thenBy { it.event.timestamp }
                    .thenBy { it.event.updatedAt }
                    .thenBy { it.event.id })
            }
            .sortedBy { it.date }
        return best
    }

    fun eligibleChartPoints(points: List<GrowthMeasurement>, metric: GrowthMetric, sex: String?): List<GrowthMeasurement> {
        val rows = ChinaGrowthReference.rows(metric, sex)
        // The x range spans the first and last reference rows. With no rows it is 0 to 24 for
        // age-based metrics and unlimited for weight-for-length.
        val xRange = rows.firstOrNull()?.x?.rangeTo(rows.last().x)
            ?: 24.0.takeIf { metric != GrowthMetric.WEIGHT_LENGTH }?.let { 0.0..it }
        return points.filter { point ->
            val x = point.x(metric)
            point.value(metric) != null && x != null && (xRange == null || x in xRange)
        }
    }

    // Higher wins in trendPoints, and a missing or unrecognised source ranks between home and
    // clinic.
    private fun sourcePriority(source: String?): Int = when (source) {
        "clinic", "hospital" -> 3
        "home" -> 1
        else -> 2
    }

    // Takes the first match in build's order: the newest dated record, with unknown-date records
    // used only if no dated one has the metric.
    fun latest(data: GrowthOverviewData, metric: GrowthMetric): GrowthMeasurement? =
        data.measurements.firstOrNull {
            it.value(metric) != null && (metric != GrowthMetric.WEIGHT_LENGTH || it.value(GrowthMetric.LENGTH) != null)
        }

    // The checks run in order, so a missing birth date outranks every other reason.
    fun ageNote(point: GrowthMeasurement): String = when {
        point.age.actualDays == null -> "出生日期待确认，暂不计算年龄百分位"
        point.age.reason == "beforeBirth" -> "测量早于出生日期，暂不计算年龄百分位"
        point.age.beforeDueDate -> "预产期前保留测量，暂不计算年龄百分位"
        point.age.usesCorrection -> "按此次测量的校正年龄参考（${point.age.referenceDays}天）"
        point.age.reason in setOf("missing", "invalid", "unsupported") -> "早产资料不足或不适用，按实际年龄参考"
        else -> "按此次测量的实际年龄参考"
    }

    fun latestNote(point: GrowthMeasurement, today: LocalDate): String {
        // For today or a future date gapDays is zero or negative, so the days-ago part is omitted.
        // A point from three days back gives the date, the source if any, and "3天前测量", joined by "
        // · ".
        val gapDays = ChronoUnit.DAYS.between(point.date, today)
        return listOfNotNull(
            ParentDateText.fullDate(point.date),
            point.source,
            "${gapDays}天前测量".takeIf { gapDays > 0 },
        ).joinToString(" · ")
    }

    fun variance(points: List<GrowthMeasurement>, metric: GrowthMetric): String? {
        // This compares the last two points and relies on length values being present, as
        // trendPoints supplies them in date order; the !! throws otherwise.
        if (metric != GrowthMetric.LENGTH || points.size < 2) return null
        val latest = points.last().value(metric)!!
        val previous = points[points.lastIndex - 1].value(metric)!!
        val delta = latest - previous
        // A drop from 65.0 to 64.2 (delta -0.8) gets the re-measure hint. A drop from 65.0 to 63.0
        // gets the clinic hint, and growth or no change gives null.
        return when {
            delta < 0 && delta > -2 -> "婴儿身长测量容易有误差，可下次复测确认。"
            delta <= -2 -> "身长较上次低，建议儿保时复测并确认测量方式。"
            else -> null
        }
    }

    fun knownDate(event: CloudEvent): Boolean =
        (event.data["date_known"] as? JsonPrimitive)?.booleanOrNull != false

    fun dateText(event: CloudEvent, zone: ZoneId = ZoneId.systemDefault()): String = if (knownDate(event)) {
        ParentDateText.fullDate(event.timestamp.atZone(zone).toLocalDate())
    } else {
        "日期未记录"
    }

    fun number(value: Double): String = displayMeasurement(value)

    // A catalog id that is not found falls through to the free-text name, then to the fixed label.
    fun vaccineTitle(event: CloudEvent): String = event.data.text("catalog_vaccine_id")
        ?.let { GrowthVaccineCatalog.find(it)?.name }
        ?: event.data.text("name")?.takeIf(String::isNotBlank)
        ?: "疫苗记录"

    fun vaccineSubtitle(event: CloudEvent, zone: ZoneId = ZoneId.systemDefault()): String {
        // A dose that is zero, negative or not an integer is omitted, leaving only the date text.
        val dose = (event.data["dose_number"] as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 }?.let { "第${it}针" }
        return listOfNotNull(dose, dateText(event, zone)).joinToString(" · ")
    }

    // Unlike vaccineTitle, a non-blank stored title beats the catalog entry here.
    fun milestoneTitle(event: CloudEvent): String = event.data.text("title")
        ?.takeIf(String::isNotBlank)
        ?: event.data.text("milestone_preset_id")?.let { GrowthMilestoneCatalog.find(it)?.title }
        ?: "里程碑记录"

    private fun milestoneSummary(events: List<CloudEvent>): MilestoneSummary {
        // Each event maps to a Project key, and the set merges repeats. Two events for one preset
        // count once, as do custom entries sharing title and category, while untitled ones stay
        // distinct by event id.
        val completed = events.map { event ->
            val title = event.data.text("title").orEmpty().trim()
            val custom = (event.data["milestone_is_custom"] as? JsonPrimitive)?.booleanOrNull == true
            val preset = if (custom) {
                null
            } else {
                // A preset id missing from the catalog falls back to an exact title match.
                event.data.text("milestone_preset_id")?.let(GrowthMilestoneCatalog::find)
                    ?: GrowthMilestoneCatalog.exactMatch(title)
            }
            if (preset != null) {
                Project(preset.id, null, preset.category)
            } else {
                val category = event.data.text("milestone_category")?.trim()?.takeIf(String::isNotBlank)
                // Untitled custom milestones are kept apart by their event id.
                Project(null, title, category, event.id.takeIf { title.isBlank() })
            }
        }.toSet()
        val knownCategories = GrowthMilestoneCatalog.categories.map { it.first }.toSet()
        return MilestoneSummary(
            projects = completed.size,
            categoryCounts = completed.mapNotNull { it.category?.takeIf(knownCategories::contains) }.groupingBy { it }.eachCount(),
            events = events,
        )
    }

    // Equality over all four fields decides which completed milestones count as one project.
    private data class Project(
        val preset: String?,
        val title: String?,
        val category: String?,
        val untitledEvent: String? = null,
    )
}

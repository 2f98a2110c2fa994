/*
 * Builds one baby's widget snapshot from loaded rows in a single pass. The rows are first narrowed
 * to this baby's undeleted rows. They are then split by type, and the latest feeding, water,
 * solid, diaper and sleep values are picked from them. Today's totals are counted from the zone's
 * midnight. Everything goes into one WidgetSnapshot, and the privacy settings are applied to it
 * last. The object keeps no state, so each call depends only on its arguments.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.hasKnownRecordDate
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.records.isMilkFeeding
import com.briteto.babylog.cloud.ui.HomeTrackingPolicy
import com.briteto.babylog.cloud.ui.babyAgeText
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Turns one baby's recent rows into the widget snapshot, with the privacy settings applied. */
internal object WidgetSnapshotBuilder {
    /**
     * [bounded14d] marks a bounded read (it looks back 14 days at most), so missing fields mean
     * "none within 14 days". [isAuthenticated] and [isStale] do not change the snapshot.
     */
    fun build(
        baby: CloudBaby,
        recentEvents: List<CloudEvent>,
        now: Instant,
        zone: ZoneId,
        privacy: WidgetPrivacySettings,
        statsTruncated: Boolean,
        oldestLoadedEventTimestamp: Instant?,
        openSleepEvent: CloudEvent?,
        bounded14d: Boolean,
        isAuthenticated: Boolean,
        isStale: Boolean,
        canControlCaregiver: Boolean,
        statsComplete: Boolean,
    ): WidgetSnapshot {
        // Today is taken in the given zone, so a row at 23:30 UTC can fall on the next local day;
        // todayStart is that day's local midnight and bounds every "today" total below.
        val today = now.atZone(zone).toLocalDate()
        val todayStart = today.atStartOfDay(zone).toInstant()
        // Rows up to 300 seconds ahead of now count, as the reader's checks allow.
        val events = recentEvents.filter { it.babyId == baby.id && !it.deleted && it.timestamp <= now.plusSeconds(300) }
        // Unlike diapers and sleeps, feedings must not be later than now: a diaper row at now+120s
        // still becomes the last diaper, but a feeding row at now+120s is left out.
        val feedings = events.filter { it.type == "feeding" && it.hasKnownRecordDate() && it.timestamp <= now }
        // Each milk row is paired with its widget type wire before the latest pair is chosen, so
        // the type shown always belongs to the chosen row.
        val milk = feedings.filter { isMilkFeeding(it.data) }
            .map { it to (QuickRecordPolicy.classifyMilkEvent(it, baby.id, now)?.method.milkTypeWire()) }
            .maxWithOrNull(MilkSummaryTimestampThenIdComparator(MilkSummaryTimestampComparator()))
        val water = feedings.filter { feedingKind(it.data) == "water" }
            .maxWithOrNull(LatestWaterTimestampThenIdComparator(LatestWaterTimestampComparator()))
        val solids = feedings.filter { feedingKind(it.data) == "solid" }
        // At equal timestamps the row with the greater id wins, so the same rows always give the
        // same diaper.
        val diaper = events.filter { it.type == "diaper" }.maxWithOrNull(compareBy<CloudEvent> { it.timestamp }.thenBy { it.id })
        val sleeps = events.filter { it.type == "sleep" }
        // A passed-in open sleep always wins; otherwise the latest sleep row with no sleep_end is
        // taken as ongoing.
        val ongoing = openSleepEvent ?: sleeps.filter { text(it.data, "sleep_end") == null }.maxByOrNull { it.timestamp }
        // Only ended sleeps give wake times, and an end later than now is ignored.
        val lastWakeAt = sleeps.mapNotNull { text(it.data, "sleep_end")?.let(::parseCloudInstant) }.filter { it <= now }.maxOrNull()
        val milkSummary = QuickRecordPolicy.analyzeMilkEvents(events, baby.id, now)
        // Rows count as today by referenceAt, not by timestamp; nursing rows add minutes and all
        // other classified milk rows add millilitres to today's totals.
        val classifiedToday = events.mapNotNull { QuickRecordPolicy.classifyMilkEvent(it, baby.id, now) }
            .filter { it.referenceAt >= todayStart }
        // A birth date that fails to parse leaves both the age text and ageMonths null instead of
        // failing the build.
        val birth = runCatching { parseCloudBirthDate(baby.birthDate, zone) }.getOrNull()
        val tracking = HomeTrackingPolicy.enabled(baby.raw)
        // Any one of the latest values or sleep states is enough for the snapshot to count as
        // having data.
        val hasAny = milk != null || water != null || solids.isNotEmpty() || diaper != null || ongoing != null || lastWakeAt != null
        val snapshot = WidgetSnapshot(
            displayName = baby.name,
            ageText = birth?.let { babyAgeText(it, today) },
            loadState = when {
                // READY wins whenever hasAny holds; a bounded read with nothing found says "none
                // in 14 days" (EMPTY_14D) rather than plain EMPTY.
                hasAny -> WidgetSnapshotLoadState.READY
                bounded14d -> WidgetSnapshotLoadState.EMPTY_14D
                else -> WidgetSnapshotLoadState.EMPTY
            },
            bounded14d = bounded14d,
            lastMilk = milk?.let { (event, type) ->
                WidgetMilkSummary(
                    at = event.timestamp,
                    feedType = WidgetMilkType.fromWire(type),
                    amountMl = (event.data["amount_ml"] as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 },
                    durationMinutes = QuickRecordPolicy.classifyMilkEvent(event, baby.id, now)?.durationMinutes,
                )
            },
            sleep = WidgetSleepSummary(
                ongoingStartAt = ongoing?.let { text(it.data, "sleep_start")?.let(::parseCloudInstant) ?: it.timestamp },
                lastWakeAt = lastWakeAt,
            ),
            lastDiaper = diaper?.let {
                // diaper_type is read first, and the older "type" key is used only when it is
                // absent.
                WidgetDiaperSummary(it.timestamp, WidgetDiaperType.fromWire(text(it.data, "diaper_type") ?: text(it.data, "type")))
            },
            lastSolidAt = solids.maxOfOrNull { it.timestamp },
            lastWaterAt = water?.timestamp,
            canRecord = canControlCaregiver,
            trackingFeeding = "feeding" in tracking,
            trackingSleep = "sleep" in tracking,
            trackingDiaper = "diaper" in tracking,
            quickRecord = WidgetQuickRecordSummary(
                lastFormulaAt = milkSummary.latestByMethod[QuickRecordMilkMethod.FORMULA]?.referenceAt,
                lastFormulaAmountMl = milkSummary.latestByMethod[QuickRecordMilkMethod.FORMULA]?.amountMl,
                lastBreastBottleAt = milkSummary.latestByMethod[QuickRecordMilkMethod.BREAST_BOTTLE]?.referenceAt,
                lastBreastBottleAmountMl = milkSummary.latestByMethod[QuickRecordMilkMethod.BREAST_BOTTLE]?.amountMl,
                lastNursingAt = milkSummary.latestByMethod[QuickRecordMilkMethod.NURSING]?.referenceAt,
                lastNursingMinutes = milkSummary.latestByMethod[QuickRecordMilkMethod.NURSING]?.durationMinutes,
                lastWaterAmountMl = water?.let { (it.data["water_ml"] as? JsonPrimitive)?.intOrNull?.takeIf { ml -> ml > 0 } },
                latestMilkMethod = milkSummary.latestOverall,
                milk72h = milkSummary.stats72h,
                todayNursingMinutes = classifiedToday.filter { it.method == QuickRecordMilkMethod.NURSING }.sumOf { it.durationMinutes ?: 0 },
                todayBottleMl = classifiedToday.filter { it.method != QuickRecordMilkMethod.NURSING }.sumOf { it.amountMl ?: 0 },
                todaySleepMinutes = sleeps.sumOf { sleepMinutesSince(it, todayStart, now) },
                todaySolidCount = solids.count { it.timestamp >= todayStart },
                // Rows of today that were not loaded would make the totals too small.
                todayIncomplete = (statsTruncated || !statsComplete) &&
                    (oldestLoadedEventTimestamp == null || oldestLoadedEventTimestamp > todayStart),
                diaperPoopOnly = baby.diaperScope == "poop_only",
                hasSolidRecord = solids.isNotEmpty(),
                ageMonths = birth?.let { ChronoUnit.MONTHS.between(it, today).toInt() },
                writable = canControlCaregiver,
            ),
            generatedAt = now,
            babyId = baby.id,
        )
        // Privacy is applied to the finished snapshot, so every field built above passes through
        // it.
        return snapshot.applyPrivacy(privacy)
    }

    /** The wire of the widget milk type for a classified method; unclassified milk is "other". */
    private fun QuickRecordMilkMethod?.milkTypeWire(): String = when (this) {
        // Bottled breast milk and formula map to separate widget types, and nursing keeps its own.
        QuickRecordMilkMethod.FORMULA -> WidgetMilkType.FORMULA.wire
        QuickRecordMilkMethod.BREAST_BOTTLE -> WidgetMilkType.BREAST.wire
        QuickRecordMilkMethod.NURSING -> WidgetMilkType.NURSING.wire
        null -> WidgetMilkType.OTHER.wire
    }

    /** Whole minutes of the sleep between [from] and [now]; an open sleep runs until now. */
    private fun sleepMinutesSince(sleep: CloudEvent, from: Instant, now: Instant): Int {
        // The start is clamped to from, so a sleep from 23:00 to 07:30 with from at 00:00 and now
        // at 10:00 counts 450 minutes; an open sleep from 09:00 counts 60.
        val start = maxOf(text(sleep.data, "sleep_start")?.let(::parseCloudInstant) ?: sleep.timestamp, from)
        val end = minOf(text(sleep.data, "sleep_end")?.let(::parseCloudInstant) ?: now, now)
        // A sleep that ended before from gives end <= start and counts 0; toMinutes truncates, so
        // 89 seconds count as 1 minute.
        return if (end > start) Duration.between(start, end).toMinutes().toInt() else 0
    }
}

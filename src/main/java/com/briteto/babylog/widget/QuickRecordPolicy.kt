/*
 * Turns a baby's cloud feeding events and tracking settings into what quick-record cards show: a
 * kind per card or board slot, the buttons for that kind, and short daily totals.
 * analyzeMilkEvents passes each event through classifyMilkEvent, sorts the survivors newest first,
 * and counts each milk method inside a 72-hour window. resolveMilkMethods ranks those counts into
 * a primary and secondary method. The resolve* functions feed these into card, board and button
 * choices. The "together" variants do the same for two babies at once, where nursing is never
 * offered. Any privacy mode other than DETAILED collapses milk to formula and hides solid and
 * today items. The object holds no mutable state, so calls can come in any order.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.hasKnownRecordDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.records.isMilkFeeding
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

internal object QuickRecordPolicy {
    /**
     * Only analyzeMilkEvents reads this window. Because it filters with !isBefore(cutoff), an
     * event exactly 72 hours old still counts.
     */
    val MILK_RECENT_WINDOW: Duration = Duration.ofHours(72)

    /**
     * Only JSON string primitives pass, so a number stored under the key gives null here. JsonNull
     * is not a string, so it also gives null.
     */
    private fun optStr(data: JsonObject, key: String): String? =
        (data[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * This is the reverse of optStr: a quoted "120" gives null, and intOrNull also gives null for
     * a fractional number such as 120.5.
     */
    private fun optInt(data: JsonObject, key: String): Int? =
        (data[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

    /**
     * Returns null for anything that is not a usable milk feeding of this baby at or before now.
     * Otherwise it returns the method, the time used for sorting and windowing, and either an
     * amount or a nursing duration.
     */
    internal fun classifyMilkEvent(
        event: CloudEvent,
        babyId: String,
        now: Instant,
    ): ClassifiedMilkEvent? {
        // The cheap field checks run first. The record-date and milk-feeding checks from the model
        // and records packages only run on feeding events of this baby that are not deleted.
        if (event.babyId != babyId || event.deleted || event.type != "feeding") return null
        if (!event.hasKnownRecordDate()) return null
        if (!isMilkFeeding(event.data)) return null

        // Events that start in the future are never eligible.
        if (event.timestamp > now) return null

        // If ended_at is present but cannot be parsed, or lies outside [timestamp, now], the early
        // return inside the let discards the whole event. It does not fall back to timestamp. Only
        // a missing or non-string ended_at falls back.
        val referenceAt = optStr(event.data, "ended_at")?.let { raw ->
            val endedAt = runCatching { parseCloudInstant(raw) }.getOrNull() ?: return null
            // An end before the start or after now is invalid.
            if (endedAt < event.timestamp || endedAt > now) return null
            maxOf(endedAt, event.timestamp)
        } ?: event.timestamp

        // Reads feed_type first, then type. When neither is a string, the event is treated as
        // formula, so it still needs a positive amount to be kept.
        val feedType = optStr(event.data, "feed_type") ?: optStr(event.data, "type") ?: "formula"
        // Zero or negative values count as absent, so a 0 ml bottle cannot make a breast event
        // BREAST_BOTTLE and a 0 ml formula event is dropped.
        val amount = optInt(event.data, "amount_ml")?.let { it.takeIf { v -> v > 0 } }
        val durationMin = optInt(event.data, "duration_min")?.let { it.takeIf { v -> v > 0 } }
        // Adds up the three per-side second counts. Any entry that is missing, not numeric, not
        // finite or not positive counts as 0. The result is null only when nursing_details is
        // missing or not an object. An empty object gives 0.0, which is still non-null.
        val details = (event.data["nursing_details"] as? JsonObject)
            ?.let { listOf("left_seconds", "right_seconds", "unspecified_seconds")
                .sumOf { key -> ((it[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0)
                    .takeIf { v -> v.isFinite() && v > 0 } ?: 0.0 }
            }
        // Seconds become whole minutes with at least 1. For example, 300 + 450 = 750 s is 12.5
        // min, which rounds to 13; 20 s rounds to 0 and is raised to 1. A sum of 0 gives null.
        val detailMinutes = details?.takeIf { it > 0 }?.let { (it / 60.0).roundToInt().coerceAtLeast(1) }

        // A positive amount always outranks a duration for breast events. With amount 90 and
        // duration 15, the event becomes BREAST_BOTTLE with 90 ml.
        return when (feedType) {
            "breast" -> {
                // A nursing_details object marks nursing even without a usable duration.
                if (amount == null && (durationMin != null || details != null)) {
                    // An explicit duration_min wins over the minutes derived from details. An
                    // empty details object yields NURSING with a null duration.
                    ClassifiedMilkEvent(event.id, QuickRecordMilkMethod.NURSING, referenceAt, null, durationMin ?: detailMinutes)
                } else if (amount != null) {
                    ClassifiedMilkEvent(event.id, QuickRecordMilkMethod.BREAST_BOTTLE, referenceAt, amount, null)
                } else {
                    null
                }
            }

            "formula" -> amount?.let {
                // Formula keeps only its amount, and any duration is ignored. Feed types other
                // than breast and formula fall to the else branch and are dropped.
                ClassifiedMilkEvent(event.id, QuickRecordMilkMethod.FORMULA, referenceAt, it, null)
            }

            else -> null
        }
    }

    // Events are sorted newest first, ties broken by id.
    internal fun analyzeMilkEvents(
        events: List<CloudEvent>,
        babyId: String,
        now: Instant,
    ): MilkResolutionSummary {
        // Sorting by referenceAt, not timestamp, means a long feed that ended recently ranks as
        // recent. The id tie-break makes the order stable when times are equal.
        val sorted = events
            .mapNotNull { classifyMilkEvent(it, babyId, now) }
            .sortedWith(
                compareByDescending<ClassifiedMilkEvent> { it.referenceAt }
                    .thenBy { it.id },
            )
        if (sorted.isEmpty()) {
            // All fields are null or empty when nothing qualifies, so callers never see a partial
            // summary.
            return MilkResolutionSummary(null, null, null, emptyMap(), emptyMap())
        }
        // Because sorted is newest first, putIfAbsent keeps the newest event of each method. This
        // map is not limited to 72 hours, so a method last used 80 hours ago still appears here.
        val latestByMethod = buildMap<QuickRecordMilkMethod, ClassifiedMilkEvent> {
            sorted.forEach { putIfAbsent(it.method, it) }
        }
        // For example, with now at 12:00 on day 4, the cutoff is 12:00 on day 1.
        val cutoff = now.minus(MILK_RECENT_WINDOW)
        // Only the first item per method sets latestAt, and sorting makes that the newest one.
        // Later items only raise the count. For example, formula at now−1h, now−10h and now−80h
        // gives count 2 with latestAt now−1h; the 80-hour event falls outside the window.
        val stats72h = sorted
            .filter { !it.referenceAt.isBefore(cutoff) }
            .fold(mutableMapOf<QuickRecordMilkMethod, MilkMethodWindowStat>()) { acc, item ->
                val existing = acc[item.method]
                acc[item.method] = if (existing == null) {
                    MilkMethodWindowStat(1, item.referenceAt)
                } else {
                    MilkMethodWindowStat(existing.count + 1, existing.latestAt)
                }
                acc
            }
        // The newest method overall is passed as the fallback. It becomes the primary only when
        // stats72h is empty, which happens when every classified event is older than the window.
        val (primary, secondary) = resolveMilkMethods(stats72h, sorted.first().method)
        return MilkResolutionSummary(
            primary,
            secondary,
            sorted.first().method,
            stats72h,
            latestByMethod,
        )
    }

    // Ranks by 72h count desc, then latest desc, then enum order.
    // The fallback is used only when no method has a count.
    fun resolveMilkMethods(
        milk72h: Map<QuickRecordMilkMethod, MilkMethodWindowStat>,
        latestMilkType: QuickRecordMilkMethod? = null,
    ): Pair<QuickRecordMilkMethod?, QuickRecordMilkMethod?> {
        // Entries with zero count are removed before ranking. For example, formula with 3 events
        // latest at now−2h and BREAST_BOTTLE with 3 events latest at now−1h gives BREAST_BOTTLE as
        // primary and formula as secondary. A third ranked method is ignored.
        val ranked = milk72h.entries
            .filter { it.value.count > 0 }
            .sortedWith(
                compareByDescending<Map.Entry<QuickRecordMilkMethod, MilkMethodWindowStat>> {
                    it.value.count
                }.thenByDescending { it.value.latestAt }
                    .thenBy { it.key.ordinal },
            )
        // No secondary is produced on the fallback path, even when latestMilkType is null.
        if (ranked.isEmpty()) return latestMilkType to null
        return ranked.getOrNull(0)?.key to ranked.getOrNull(1)?.key
    }

    // Automatic solid needs a solid record; an unknown age does not block it,
    // a known age must be at least 4 months.
    fun canShowAutomaticSolid(
        hasSolidRecord: Boolean,
        ageMonths: Int?,
        privacyMode: WidgetPrivacyMode = WidgetPrivacyMode.DETAILED,
    ): Boolean =
        privacyMode == WidgetPrivacyMode.DETAILED &&
            hasSolidRecord &&
            (ageMonths == null || ageMonths >= 4)

    /**
     * Outside DETAILED the result is FORMULA whatever the methods are. Otherwise the primary wins,
     * then the fallback, each mapped through its resolvedKind. FORMULA is used when both are null.
     */
    fun defaultFeedingKind(
        primaryMilk: QuickRecordMilkMethod?,
        fallbackLatestMethod: QuickRecordMilkMethod? = null,
        privacyMode: WidgetPrivacyMode = WidgetPrivacyMode.DETAILED,
    ): QuickRecordResolvedKind =
        if (privacyMode != WidgetPrivacyMode.DETAILED) {
            QuickRecordResolvedKind.FORMULA
        } else {
            (primaryMilk ?: fallbackLatestMethod)?.resolvedKind
                ?: QuickRecordResolvedKind.FORMULA
        }

    // Explicit kind first; otherwise milk when feeding is tracked, else sleep,
    // else diaper, else milk.
    fun resolveCardKind(
        configured: QuickRecordCardType,
        trackingFeeding: Boolean = true,
        trackingSleep: Boolean = true,
        trackingDiaper: Boolean = true,
        milkMethod: QuickRecordMilkMethod? = null,
        latestMilkType: QuickRecordMilkMethod? = null,
        privacyMode: WidgetPrivacyMode = WidgetPrivacyMode.DETAILED,
    ): QuickRecordResolvedKind {
        // A configured kind is returned even when its tracking flag is off. Only AUTO-style
        // configurations reach the tracking checks.
        configured.explicitKind?.let { return it }
        // The milk kind is computed up front because it serves two branches: when feeding is
        // tracked and when nothing is tracked.
        val milkFallback = defaultFeedingKind(milkMethod, latestMilkType, privacyMode)
        return when {
            trackingFeeding -> milkFallback
            trackingSleep -> QuickRecordResolvedKind.SLEEP
            trackingDiaper -> QuickRecordResolvedKind.DIAPER
            else -> milkFallback
        }
    }

    // Each configured cell: explicit kind (first occurrence only) → fixed slot,
    // AUTO → next candidate, EMPTY → null. AUTO candidates are filled in the order
    // milk → diaper → sleep → solid.
    fun resolveBoardSlots(
        rows: List<QuickRecordBoardRow>,
        trackingFeeding: Boolean = true,
        trackingSleep: Boolean = true,
        trackingDiaper: Boolean = true,
        milkMethod: QuickRecordMilkMethod? = null,
        secondaryMilkMethod: QuickRecordMilkMethod? = null,
        latestMilkType: QuickRecordMilkMethod? = null,
        hasSolidRecord: Boolean = false,
        ageMonths: Int? = null,
        privacyMode: WidgetPrivacyMode = WidgetPrivacyMode.DETAILED,
    ): List<QuickRecordBoardSlot> {
        // Every later step is indexed by positions in these normalized rows. The output keeps
        // their order but drops cells that resolve to nothing.
        val rows = QuickRecordBoardRow.normalizeRows(rows)
        val result = arrayOfNulls<QuickRecordBoardSlot>(rows.size)
        val isAuto = BooleanArray(rows.size)
        val fixedKinds = mutableSetOf<QuickRecordResolvedKind>()

        // The first pass places explicit kinds and only marks AUTO cells. Candidates are built
        // later so they can skip every kind already fixed anywhere on the board.
        rows.forEachIndexed { index, row ->
            when (row) {
                QuickRecordBoardRow.EMPTY -> Unit
                QuickRecordBoardRow.AUTO -> isAuto[index] = true
                else -> {
                    val kind = row.explicitKind
                    // Set.add returns false for a kind already placed, so a repeated explicit kind
                    // leaves its later cell empty. For example, rows [SLEEP, AUTO, SLEEP] give at
                    // most two slots.
                    if (kind != null && fixedKinds.add(kind)) {
                        result[index] = QuickRecordBoardSlot(kind, false)
                    }
                }
            }
        }

        val candidates = mutableListOf<QuickRecordBoardSlot>()
        // Any fixed milk kind blocks both automatic milk candidates, so the board never shows a
        // second automatic milk slot next to a fixed one.
        val hasMilk = fixedKinds.any { it.isMilkFeeding }
        if (!hasMilk && trackingFeeding) {
            val milk = defaultFeedingKind(milkMethod, latestMilkType, privacyMode)
            candidates += QuickRecordBoardSlot(milk, true)
            // The secondary is added only in DETAILED mode and only when it maps to a different
            // kind than the primary, which prevents two identical milk slots.
            if (
                privacyMode == WidgetPrivacyMode.DETAILED &&
                secondaryMilkMethod != null &&
                secondaryMilkMethod.resolvedKind != milk
            ) {
                candidates += QuickRecordBoardSlot(secondaryMilkMethod.resolvedKind, true)
            }
        }
        // Candidates list diaper before sleep. This is the reverse of resolveCardKind, which
        // prefers sleep over diaper for a single card.
        if (QuickRecordResolvedKind.DIAPER !in fixedKinds && trackingDiaper) {
            candidates += QuickRecordBoardSlot(QuickRecordResolvedKind.DIAPER, false)
        }
        if (QuickRecordResolvedKind.SLEEP !in fixedKinds && trackingSleep) {
            candidates += QuickRecordBoardSlot(QuickRecordResolvedKind.SLEEP, false)
        }
        // Solid is the last automatic candidate.
        if (
            QuickRecordResolvedKind.SOLID !in fixedKinds &&
            trackingFeeding &&
            canShowAutomaticSolid(hasSolidRecord, ageMonths, privacyMode)
        ) {
            candidates += QuickRecordBoardSlot(QuickRecordResolvedKind.SOLID, false)
        }
        // AUTO cells take candidates in row order. Extra AUTO cells stay null and extra candidates
        // are unused. For example, rows [DIAPER, AUTO, AUTO] with everything tracked, no secondary
        // and no solid give candidates [milk, sleep] and the result [DIAPER, milk, sleep].
        var cursor = 0
        rows.indices.forEach { index ->
            if (isAuto[index] && cursor < candidates.size) {
                result[index] = candidates[cursor++]
            }
        }
        // Because of this compaction, an index in the result can differ from the row index it came
        // from.
        return result.filterNotNull()
    }

    /**
     * Arguments are passed by position, so primaryMilk, secondaryMilk and fallbackLatestMethod
     * must stay in the same order as milkMethod, secondaryMilkMethod and latestMilkType in
     * resolveBoardSlots.
     */
    fun resolveBoardRowKinds(
        configuredRows: List<QuickRecordBoardRow>,
        trackingFeeding: Boolean = true,
        trackingSleep: Boolean = true,
        trackingDiaper: Boolean = true,
        primaryMilk: QuickRecordMilkMethod? = null,
        secondaryMilk: QuickRecordMilkMethod? = null,
        fallbackLatestMethod: QuickRecordMilkMethod? = null,
        hasSolidRecord: Boolean = false,
        ageMonths: Int? = null,
        privacyMode: WidgetPrivacyMode = WidgetPrivacyMode.DETAILED,
    ): List<QuickRecordResolvedKind> =
        resolveBoardSlots(
            configuredRows,
            trackingFeeding,
            trackingSleep,
            trackingDiaper,
            primaryMilk,
            secondaryMilk,
            fallbackLatestMethod,
            hasSolidRecord,
            ageMonths,
            privacyMode,
        ).map { it.kind }

    /**
     * Returns an empty list when recording is not allowed or when the kind's tracking scope is
     * off. Otherwise it returns the labels and tap actions for one baby's card.
     */
    fun resolveButtons(
        kind: QuickRecordResolvedKind,
        sizeClass: QuickRecordSizeClass,
        canRecord: Boolean,
        trackingFeeding: Boolean,
        trackingSleep: Boolean,
        trackingDiaper: Boolean,
        diaperPoopOnly: Boolean = false,
        ongoingSleep: Boolean = false,
        autoWetMilk: Boolean = false,
    ): List<QuickRecordButtonSpec> {
        if (!canRecord) return emptyList()
        // A scope string other than the three listed makes the kind untracked, so it gets no
        // buttons.
        val tracked = when (kind.requiredTrackingScope) {
            "feeding" -> trackingFeeding
            "sleep" -> trackingSleep
            "diaper" -> trackingDiaper
            else -> false
        }
        if (!tracked) return emptyList()
        // When autoWetMilk is set, all three milk kinds share the same generic feeding label and
        // RECORD_FEEDING action in place of their method-specific ones.
        return when (kind) {
            QuickRecordResolvedKind.FORMULA -> listOf(
                if (autoWetMilk) {
                    QuickRecordButtonSpec("记喂奶 ›", WidgetTapAction.RECORD_FEEDING)
                } else {
                    QuickRecordButtonSpec("记配方奶 ›", WidgetTapAction.RECORD_FORMULA)
                },
            )

            QuickRecordResolvedKind.BREAST_BOTTLE -> listOf(
                if (autoWetMilk) {
                    QuickRecordButtonSpec("记喂奶 ›", WidgetTapAction.RECORD_FEEDING)
                } else {
                    QuickRecordButtonSpec("记母乳瓶喂 ›", WidgetTapAction.RECORD_BREAST_BOTTLE)
                },
            )

            QuickRecordResolvedKind.NURSING -> listOf(
                if (autoWetMilk) {
                    QuickRecordButtonSpec("记喂奶 ›", WidgetTapAction.RECORD_FEEDING)
                } else {
                    QuickRecordButtonSpec("记亲喂 ›", WidgetTapAction.RECORD_NURSING)
                },
            )

            QuickRecordResolvedKind.WATER -> listOf(
                QuickRecordButtonSpec("记喝水 ›", WidgetTapAction.RECORD_WATER),
            )

            QuickRecordResolvedKind.SOLID -> listOf(
                QuickRecordButtonSpec("记辅食 ›", WidgetTapAction.RECORD_SOLID),
            )

            // The 2×2 size gets a single arrow button. Larger sizes get either one poop button, or
            // pee, poop and both buttons. Only the first of these carries the true third argument.
            QuickRecordResolvedKind.DIAPER -> if (sizeClass == QuickRecordSizeClass.SMALL_2X2) {
                if (diaperPoopOnly) {
                    listOf(QuickRecordButtonSpec("记便便 ›", WidgetTapAction.RECORD_DIAPER_POOP))
                } else {
                    listOf(QuickRecordButtonSpec("记尿布 ›", WidgetTapAction.RECORD_DIAPER_PEE))
                }
            } else if (diaperPoopOnly) {
                listOf(QuickRecordButtonSpec("便便", WidgetTapAction.RECORD_DIAPER_POOP, true))
            } else {
                listOf(
                    QuickRecordButtonSpec("尿尿", WidgetTapAction.RECORD_DIAPER_PEE, true),
                    QuickRecordButtonSpec("便便", WidgetTapAction.RECORD_DIAPER_POOP, false),
                    QuickRecordButtonSpec("都有", WidgetTapAction.RECORD_DIAPER_BOTH, false),
                )
            }

            // Ongoing sleep switches the action from SLEEP to WAKE. Size only changes the label
            // style, not the action.
            QuickRecordResolvedKind.SLEEP -> if (sizeClass == QuickRecordSizeClass.SMALL_2X2) {
                if (ongoingSleep) {
                    listOf(QuickRecordButtonSpec("记醒来 ›", WidgetTapAction.RECORD_WAKE))
                } else {
                    listOf(QuickRecordButtonSpec("记睡眠 ›", WidgetTapAction.RECORD_SLEEP))
                }
            } else if (ongoingSleep) {
                listOf(QuickRecordButtonSpec("醒了", WidgetTapAction.RECORD_WAKE))
            } else {
                listOf(QuickRecordButtonSpec("睡了", WidgetTapAction.RECORD_SLEEP))
            }
        }
    }

    /**
     * Returns FORMULA only outside DETAILED mode. Otherwise it merges both babies' 72-hour stats
     * for the two bottle methods only, so nursing never takes part.
     */
    fun resolveTogetherBottleMilkMethods(
        firstSummary: WidgetQuickRecordSummary?,
        secondSummary: WidgetQuickRecordSummary?,
        privacyMode: WidgetPrivacyMode = WidgetPrivacyMode.DETAILED,
    ): Pair<QuickRecordMilkMethod?, QuickRecordMilkMethod?> {
        if (privacyMode != WidgetPrivacyMode.DETAILED) {
            return QuickRecordMilkMethod.FORMULA to null
        }
        // Counts from both babies are added and latestAt is the later of the two. For example,
        // formula 2 + 1 gives count 3. The LinkedHashMap keeps formula before BREAST_BOTTLE.
        val stats72h = listOf(QuickRecordMilkMethod.FORMULA, QuickRecordMilkMethod.BREAST_BOTTLE)
            .mapNotNull { method ->
                val a = firstSummary?.milk72h?.get(method)
                val b = secondSummary?.milk72h?.get(method)
                val count = (a?.count ?: 0) + (b?.count ?: 0)
                if (count <= 0) {
                    null
                } else {
                    val latestAt = listOfNotNull(a?.latestAt, b?.latestAt).maxOrNull() ?: return@mapNotNull null
                    method to MilkMethodWindowStat(count, latestAt)
                }
            }.toMap(LinkedHashMap())
        if (stats72h.isNotEmpty()) {
            // Every entry here has a positive count, so the FORMULA fallback is never used. A
            // secondary comes back when both bottle methods appear.
            return resolveMilkMethods(stats72h, QuickRecordMilkMethod.FORMULA)
        }

        // With no window stats, the result uses each baby's last-at times for each method.
        // BREAST_BOTTLE wins only when strictly later, so equal times go to FORMULA.
        val formulaLatest = listOfNotNull(firstSummary?.lastFormulaAt, secondSummary?.lastFormulaAt).maxOrNull()
        val bottleLatest = listOfNotNull(firstSummary?.lastBreastBottleAt, secondSummary?.lastBreastBottleAt).maxOrNull()
        val primary = when {
            formulaLatest != null && bottleLatest != null -> {
                if (bottleLatest.isAfter(formulaLatest)) {
                    QuickRecordMilkMethod.BREAST_BOTTLE
                } else {
                    QuickRecordMilkMethod.FORMULA
                }
            }

            bottleLatest != null -> QuickRecordMilkMethod.BREAST_BOTTLE
            formulaLatest != null -> QuickRecordMilkMethod.FORMULA
            // The last resort checks whether either baby's newest milk method was BREAST_BOTTLE.
            // No branch on this path returns a secondary.
            firstSummary?.latestMilkMethod == QuickRecordMilkMethod.BREAST_BOTTLE ||
                secondSummary?.latestMilkMethod == QuickRecordMilkMethod.BREAST_BOTTLE ->
                QuickRecordMilkMethod.BREAST_BOTTLE

            else -> QuickRecordMilkMethod.FORMULA
        }
        return primary to null
    }

    /**
     * Works like resolveCardKind, except that an explicit NURSING is treated as unconfigured and
     * the milk fallback can only be FORMULA or BREAST_BOTTLE.
     */
    fun resolveTogetherCardKind(
        configured: QuickRecordCardType,
        trackingFeeding: Boolean = true,
        trackingSleep: Boolean = true,
        trackingDiaper: Boolean = true,
        milkMethod: QuickRecordMilkMethod? = null,
        privacyMode: WidgetPrivacyMode = WidgetPrivacyMode.DETAILED,
    ): QuickRecordResolvedKind {
        val explicit = configured.explicitKind
        // An explicit NURSING falls through to the tracking-based choice below, so it becomes a
        // bottle kind when feeding is tracked.
        if (explicit != null && explicit != QuickRecordResolvedKind.NURSING) {
            return explicit
        }
        val milkFallback = when {
            privacyMode != WidgetPrivacyMode.DETAILED -> QuickRecordResolvedKind.FORMULA
            milkMethod == QuickRecordMilkMethod.BREAST_BOTTLE -> QuickRecordResolvedKind.BREAST_BOTTLE
            else -> QuickRecordResolvedKind.FORMULA
        }
        return when {
            trackingFeeding -> milkFallback
            trackingSleep -> QuickRecordResolvedKind.SLEEP
            trackingDiaper -> QuickRecordResolvedKind.DIAPER
            else -> milkFallback
        }
    }

    // A configured nursing row stays empty here; if nothing else resolves while
    // feeding is tracked, a single bottle slot is shown instead.
    fun resolveTogetherBoardSlots(
        rows: List<QuickRecordBoardRow>,
        trackingFeeding: Boolean = true,
        trackingSleep: Boolean = true,
        trackingDiaper: Boolean = true,
        primaryMilkMethod: QuickRecordMilkMethod? = null,
        secondaryMilkMethod: QuickRecordMilkMethod? = null,
        hasSolidRecord: Boolean = false,
        bottleMilkWidgetEligible: Boolean = false,
        privacyMode: WidgetPrivacyMode = WidgetPrivacyMode.DETAILED,
    ): List<QuickRecordBoardSlot> {
        val rows = QuickRecordBoardRow.normalizeRows(rows)
        val result = arrayOfNulls<QuickRecordBoardSlot>(rows.size)
        val isAuto = BooleanArray(rows.size)
        val fixedKinds = mutableSetOf<QuickRecordResolvedKind>()
        // Records that a NURSING row was configured. That row stays empty, but the flag can
        // trigger the single-slot fallback at the end.
        var hasNursingExclusion = false

        rows.forEachIndexed { index, row ->
            when (row) {
                QuickRecordBoardRow.EMPTY -> Unit
                QuickRecordBoardRow.AUTO -> isAuto[index] = true
                QuickRecordBoardRow.NURSING -> hasNursingExclusion = true
                else -> {
                    val kind = row.explicitKind
                    if (kind != null && fixedKinds.add(kind)) {
                        result[index] = QuickRecordBoardSlot(kind, false)
                    }
                }
            }
        }

        val candidates = mutableListOf<QuickRecordBoardSlot>()
        // Only the two bottle kinds count as fixed milk here, because NURSING rows never reach
        // fixedKinds.
        val hasMilk = fixedKinds.any {
            it == QuickRecordResolvedKind.FORMULA || it == QuickRecordResolvedKind.BREAST_BOTTLE
        }
        // Any method other than BREAST_BOTTLE, including nursing or null, maps to FORMULA. Outside
        // DETAILED mode everything maps to FORMULA.
        fun togetherBottleMethod(value: QuickRecordMilkMethod?): QuickRecordResolvedKind =
            when {
                privacyMode != WidgetPrivacyMode.DETAILED -> QuickRecordResolvedKind.FORMULA
                value == QuickRecordMilkMethod.BREAST_BOTTLE -> QuickRecordResolvedKind.BREAST_BOTTLE
                else -> QuickRecordResolvedKind.FORMULA
            }
        val primaryTogetherBottle = togetherBottleMethod(primaryMilkMethod)
        if (!hasMilk && trackingFeeding) {
            candidates += QuickRecordBoardSlot(primaryTogetherBottle, true)
            if (
                privacyMode == WidgetPrivacyMode.DETAILED &&
                secondaryMilkMethod != null &&
                togetherBottleMethod(secondaryMilkMethod) != primaryTogetherBottle
            ) {
                candidates += QuickRecordBoardSlot(
                    togetherBottleMethod(secondaryMilkMethod),
                    true,
                )
            }
        }
        if (QuickRecordResolvedKind.DIAPER !in fixedKinds && trackingDiaper) {
            candidates += QuickRecordBoardSlot(QuickRecordResolvedKind.DIAPER, false)
        }
        if (QuickRecordResolvedKind.SLEEP !in fixedKinds && trackingSleep) {
            candidates += QuickRecordBoardSlot(QuickRecordResolvedKind.SLEEP, false)
        }
        // Unlike resolveBoardSlots, this ignores age and instead requires bottleMilkWidgetEligible
        // together with a solid record.
        if (
            QuickRecordResolvedKind.SOLID !in fixedKinds &&
            trackingFeeding &&
            privacyMode == WidgetPrivacyMode.DETAILED &&
            hasSolidRecord &&
            bottleMilkWidgetEligible
        ) {
            candidates += QuickRecordBoardSlot(QuickRecordResolvedKind.SOLID, false)
        }

        var cursor = 0
        rows.indices.forEach { index ->
            if (isAuto[index] && cursor < candidates.size) {
                result[index] = candidates[cursor++]
            }
        }
        val resolved = result.filterNotNull()
        return if (
            resolved.isEmpty() &&
            hasNursingExclusion &&
            trackingFeeding
        ) {
            // The fallback slot uses the primary bottle kind with the same true flag as automatic
            // milk candidates.
            listOf(QuickRecordBoardSlot(primaryTogetherBottle, true))
        } else {
            resolved
        }
    }

    /**
     * Counts Unicode code points rather than chars, so emoji and other surrogate pairs are never
     * split. A name of 3 or fewer code points is kept whole. "Alexander" becomes "Al…". A blank
     * name is replaced by the fallback before the length check.
     */
    internal fun shortButtonBabyName(rawName: String, fallback: String): String {
        val value = rawName.trim().ifEmpty { fallback }
        val chars = value.codePoints().toArray()
        return if (chars.size <= 3) value else String(chars, 0, 2) + "…"
    }

    fun resolveTogetherButtons(
        kind: QuickRecordResolvedKind,
        sizeClass: QuickRecordSizeClass,
        firstDisplayName: String,
        secondDisplayName: String,
        firstCanRecord: Boolean,
        secondCanRecord: Boolean,
        firstTrackingFeeding: Boolean,
        secondTrackingFeeding: Boolean,
        firstTrackingSleep: Boolean,
        secondTrackingSleep: Boolean,
        firstTrackingDiaper: Boolean,
        secondTrackingDiaper: Boolean,
        firstDiaperPoopOnly: Boolean = false,
        secondDiaperPoopOnly: Boolean = false,
        firstSleepOngoing: Boolean = false,
        secondSleepOngoing: Boolean = false,
        autoWetMilk: Boolean = false,
    ): List<QuickRecordButtonSpec> {
        // A shared feeding or diaper card is available when at least one baby can record and
        // tracks that scope.
        val feedingTracked = (firstCanRecord && firstTrackingFeeding) || (secondCanRecord && secondTrackingFeeding)
        val diaperTracked = (firstCanRecord && firstTrackingDiaper) || (secondCanRecord && secondTrackingDiaper)

        return when (kind) {
            QuickRecordResolvedKind.FORMULA -> if (!feedingTracked) {
                emptyList()
            } else {
                listOf(
                    if (autoWetMilk) {
                        QuickRecordButtonSpec("记喂奶 ›", WidgetTapAction.RECORD_FEEDING)
                    } else {
                        QuickRecordButtonSpec("记配方奶 ›", WidgetTapAction.RECORD_FORMULA)
                    },
                )
            }

            QuickRecordResolvedKind.BREAST_BOTTLE -> if (!feedingTracked) {
                emptyList()
            } else {
                listOf(
                    if (autoWetMilk) {
                        QuickRecordButtonSpec("记喂奶 ›", WidgetTapAction.RECORD_FEEDING)
                    } else {
                        QuickRecordButtonSpec("记母乳瓶喂 ›", WidgetTapAction.RECORD_BREAST_BOTTLE)
                    },
                )
            }

            // Nursing is never offered in together mode, so this kind always yields no buttons.
            QuickRecordResolvedKind.NURSING -> emptyList()
            QuickRecordResolvedKind.WATER -> if (!feedingTracked) {
                emptyList()
            } else {
                listOf(QuickRecordButtonSpec("记喝水 ›", WidgetTapAction.RECORD_WATER))
            }
            QuickRecordResolvedKind.SOLID -> if (!feedingTracked) {
                emptyList()
            } else {
                listOf(QuickRecordButtonSpec("记辅食 ›", WidgetTapAction.RECORD_SOLID))
            }

            QuickRecordResolvedKind.DIAPER -> {
                // This return leaves the whole function, not just the when branch.
                if (!diaperTracked) return emptyList()
                // Poop only when no recordable twin may log pee.
                val poopOnly = !((firstCanRecord && firstTrackingDiaper && !firstDiaperPoopOnly) ||
                    (secondCanRecord && secondTrackingDiaper && !secondDiaperPoopOnly))
                // The layout matches resolveButtons, with the combined poopOnly in place of a
                // single baby's flag.
                if (sizeClass == QuickRecordSizeClass.SMALL_2X2) {
                    if (poopOnly) {
                        listOf(QuickRecordButtonSpec("记便便 ›", WidgetTapAction.RECORD_DIAPER_POOP))
                    } else {
                        listOf(QuickRecordButtonSpec("记尿布 ›", WidgetTapAction.RECORD_DIAPER_PEE))
                    }
                } else if (poopOnly) {
                    listOf(QuickRecordButtonSpec("便便", WidgetTapAction.RECORD_DIAPER_POOP, true))
                } else {
                    listOf(
                        QuickRecordButtonSpec("尿尿", WidgetTapAction.RECORD_DIAPER_PEE, true),
                        QuickRecordButtonSpec("便便", WidgetTapAction.RECORD_DIAPER_POOP, false),
                        QuickRecordButtonSpec("都有", WidgetTapAction.RECORD_DIAPER_BOTH, false),
                    )
                }
            }

            QuickRecordResolvedKind.SLEEP -> {
                // Each baby gets its own button only when that baby can record and tracks sleep.
                // Its label is the shortened name followed by that baby's current state.
                val buttons = mutableListOf<QuickRecordButtonSpec>()
                val aTracked = firstCanRecord && firstTrackingSleep
                val bTracked = secondCanRecord && secondTrackingSleep
                if (aTracked) {
                    buttons += QuickRecordButtonSpec(
                        shortButtonBabyName(firstDisplayName, "老大") +
                            " " + if (firstSleepOngoing) "醒了" else "睡了",
                        if (firstSleepOngoing) WidgetTapAction.RECORD_TOGETHER_FIRST_WAKE else WidgetTapAction.RECORD_TOGETHER_FIRST_SLEEP,
                        // When the twins are in opposite states, only the sleeping twin's
                        // wake button is recommended.
                        !bTracked || firstSleepOngoing == secondSleepOngoing || firstSleepOngoing,
                    )
                }
                // The second baby's flag is true when the first baby is not tracked, or when the
                // states differ and the second is asleep. When both babies share a state, only the
                // first baby's button is flagged. With both awake, the flags are true and false.
                if (bTracked) {
                    buttons += QuickRecordButtonSpec(
                        shortButtonBabyName(secondDisplayName, "老二") +
                            " " + if (secondSleepOngoing) "醒了" else "睡了",
                        if (secondSleepOngoing) WidgetTapAction.RECORD_TOGETHER_SECOND_WAKE else WidgetTapAction.RECORD_TOGETHER_SECOND_SLEEP,
                        !aTracked || (firstSleepOngoing != secondSleepOngoing && secondSleepOngoing),
                    )
                }
                buttons
            }
        }
    }

    /**
     * Returns nothing outside DETAILED mode, without a summary, or when the day is marked
     * incomplete. Otherwise items appear in the order nursing, bottle, sleep, solid, each only
     * when tracked and positive.
     */
    fun resolveTodayItems(
        summary: WidgetQuickRecordSummary?,
        trackingFeeding: Boolean,
        trackingSleep: Boolean,
        privacyMode: WidgetPrivacyMode,
    ): List<QuickRecordTodayItem> {
        if (privacyMode != WidgetPrivacyMode.DETAILED || summary == null || summary.todayIncomplete) {
            return emptyList()
        }
        return buildList {
            if (trackingFeeding && summary.todayNursingMinutes > 0) {
                add(QuickRecordTodayItem("nursing", "亲喂", compactMinutesText(summary.todayNursingMinutes)))
            }
            if (trackingFeeding && summary.todayBottleMl > 0) {
                add(QuickRecordTodayItem("bottle", "瓶喂", "${summary.todayBottleMl}ml"))
            }
            if (trackingSleep && summary.todaySleepMinutes > 0) {
                add(QuickRecordTodayItem("sleep", "睡眠", compactMinutesText(summary.todaySleepMinutes)))
            }
            // Solid totals depend on feeding tracking, since there is no separate solid scope.
            if (trackingFeeding && summary.todaySolidCount > 0) {
                add(QuickRecordTodayItem("solid", "辅食", "${summary.todaySolidCount}次"))
            }
        }
    }

    /**
     * Negative input is clamped to 0 and gives "0分". For example, 45 gives "45分", 120 gives "2时",
     * and 135 gives "2时15分".
     */
    internal fun compactMinutesText(minutes: Int): String {
        val safe = minutes.coerceAtLeast(0)
        return when {
            safe < 60 -> "${safe}分"
            safe % 60 == 0 -> "${safe / 60}时"
            else -> "${safe / 60}时${safe % 60}分"
        }
    }
}

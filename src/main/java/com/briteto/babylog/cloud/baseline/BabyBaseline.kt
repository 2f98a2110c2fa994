/*
 * Builds a baby's baseline history setup. It measures how complete the recorded history is,
 * suggests vaccine doses and milestones that are due but not yet logged, and turns the chosen
 * items and the birth and recent measurement drafts into one batch of event drafts to save.
 * progress and the candidate functions read existing CloudEvents and resolve vaccines through
 * GrowthVaccineCatalog and the dose schedule below. batch calls validateCandidates before it
 * builds any item. Every candidate's JSON carries date_known false, and batch stamps candidates at
 * the start of today in the given zone.
 */
package com.briteto.babylog.cloud.baseline

import com.briteto.babylog.cloud.growth.GrowthPresentation
import com.briteto.babylog.cloud.milestones.MilestoneLibrary
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.GrowthMilestoneCatalog
import com.briteto.babylog.cloud.model.GrowthVaccineCatalog
import com.briteto.babylog.cloud.model.milestoneProjectIdentity
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.model.validateGrowthData
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

object BabyBaseline {
    /**
     * Maps a catalog id to the age in months of each scheduled dose, and list index plus one is
     * the dose number; for example hepb dose 3 falls at month 6. A list with a single entry lets
     * an event with no dose_number count as dose 1.
     */
    private val doseMonths = mapOf(
        "hepb" to listOf(0, 1, 6),
        "bcg" to listOf(0),
        "polio" to listOf(2, 3, 4, 48),
        "dtap" to listOf(2, 4, 6, 18, 72),
        "mmr" to listOf(8, 18),
        "je" to listOf(8, 24),
        "mpsv-a" to listOf(6, 9),
        "hepa" to listOf(18, 24),
        "mpsv-ac" to listOf(36, 72),
        "pentavalent" to listOf(2, 3, 4, 18),
        "pcv13" to listOf(2, 4, 6, 12),
        "rotavirus" to listOf(2, 3, 4),
    )
    /**
     * Doses of these ids are tracked as (id, dose) pairs. Searches leave them out, and at the same
     * scheduled month they sort ahead of other presets.
     */
    private val nationalIds = setOf("hepb", "bcg", "polio", "dtap", "mmr", "je", "mpsv-a", "hepa", "mpsv-ac")

    /**
     * A loaded birth record means present. Otherwise a complete history means absent. Otherwise
     * the confirmed value is returned, and it may be null when presence is unknown.
     */
    fun birthPresence(
        loadedBirthExists: Boolean,
        historyComplete: Boolean,
        confirmedDayPresence: Boolean?,
    ) = when {
        loadedBirthExists -> true
        historyComplete -> false
        else -> confirmedDayPresence
    }

    fun progress(
        baby: CloudBaby,
        events: List<CloudEvent>,
        hasPlans: Boolean,
        complete: Boolean,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): BaselineProgress {
        val birth = parseCloudBirthDate(baby.birthDate, zone)
        // Whole months from birth to today, clamped at 0, so a birth date after today gives 0.
        val months = ChronoUnit.MONTHS.between(birth, today).toInt().coerceAtLeast(0)
        val presentation = GrowthPresentation.build(baby, events, zone)
        // A 3-month-old's measurement counts as recent within 45 days, a 9-month-old's within 90,
        // and an older baby's within 180. An 8-month-old measured 100 days ago is therefore not
        // recent.
        val window = when {
            months < 6 -> 45L
            months < 12 -> 90L
            else -> 180L
        }
        val recentMeasurement = presentation.measurements.any {
            val days = ChronoUnit.DAYS.between(it.date, today)
            // The lower bound 0 keeps measurements dated after today from counting as recent.
            days in 0..window
        }
        return BaselineProgress(
            ageMonths = months,
            recentMeasurement = recentMeasurement,
            vaccineContext = hasPlans || presentation.vaccines.isNotEmpty(),
            milestoneRecorded = presentation.milestones.events.isNotEmpty(),
            hasBirthMeasurement = presentation.measurements.any { it.date == birth },
            historyComplete = complete,
        )
    }

    /**
     * Resolves each non-deleted vaccine event to a preset, first by catalog_vaccine_id and then by
     * exact name, and skips events that match neither. The babyId is not checked here, so callers
     * filter by baby first.
     */
    internal fun administeredNationalKeys(events: List<CloudEvent>): Set<Pair<String, Int>> =
        buildSet {
            events.filter { !it.deleted && it.type == "vaccine" }.forEach { event ->
                val preset = GrowthVaccineCatalog.find(event.data.text("catalog_vaccine_id"))
                    ?: GrowthVaccineCatalog.exactMatch(event.data.text("name"))
                    ?: return@forEach
                // Uses an integer dose_number when present. Otherwise it uses 1 only when the
                // preset has exactly one scheduled dose, as bcg does, and otherwise the event is
                // skipped.
                val dose = (event.data["dose_number"] as? JsonPrimitive)?.intOrNull
                    ?: doseMonths[preset.id]?.takeIf { it.size == 1 }?.let { 1 }
                    ?: return@forEach
                // Zero or negative dose numbers add nothing.
                if (dose <= 0) return@forEach
                if (preset.id in nationalIds) add(preset.id to dose)
                // 五联已覆盖 DTaP 和 IPV/OPV；百白破联合未覆盖 IPV。
                if (dose in 1..4 &&
                    preset.id == "pentavalent" &&
                    event.data.text("product_profile_id") == "sanofi-pentaxim-dtap-ipv-hib"
                ) {
                    // A matching pentavalent dose 2, for example, adds both (polio, 2) and (dtap,
                    // 2) even though pentavalent itself is not national.
                    add("polio" to dose)
                    add("dtap" to dose)
                }
                if (dose in 1..4 &&
                    preset.id == "quadrivalent" &&
                    event.data.text("product_profile_id") ==
                    "beijing-minhai-quadrivalent-dtap-hib-s20120014"
                ) {
                    // quadrivalent has no entry in doseMonths, so these doses count only when the
                    // event stores an explicit dose_number.
                    add("dtap" to dose)
                }
            }
        }

    /**
     * With a blank query it offers every catalog preset's doses that are due by the current age.
     * With a query it offers non-national search matches, and a matching preset with no schedule
     * yields one candidate without a dose. Doses already logged for this baby are removed.
     */
    fun vaccineCandidates(
        baby: CloudBaby,
        events: List<CloudEvent>,
        query: String = "",
        today: LocalDate = LocalDate.now(),
    ): List<BaselineCandidate> {
        val ageMonths = ChronoUnit.MONTHS.between(parseCloudBirthDate(baby.birthDate), today)
            .toInt()
            .coerceAtLeast(0)
        val babyEvents = events.filter { it.babyId == baby.id && !it.deleted && it.type == "vaccine" }
        val administeredNational = administeredNationalKeys(babyEvents)
        val source = if (query.isBlank()) GrowthVaccineCatalog.items
            else GrowthVaccineCatalog.search(query).filterNot { it.id in nationalIds }
        return source.flatMap { preset ->
            val months = doseMonths[preset.id].orEmpty()
            // Doses are numbered from 1 and offered once the baby has reached the scheduled month.
            val doses = if (months.isEmpty() && query.isNotBlank()) listOf(null)
                else months.mapIndexedNotNull { index, month -> (index + 1).takeIf { month <= ageMonths } }
            // Drops national doses already given, including those covered by combination products.
            doses.filterNot { dose ->
                preset.id in nationalIds && dose != null && preset.id to dose in administeredNational
            }.filterNot { dose ->
                babyEvents.any { event ->
                    val existingPreset = GrowthVaccineCatalog.find(event.data.text("catalog_vaccine_id"))?.id
                        ?: GrowthVaccineCatalog.exactMatch(event.data.text("name"))?.id
                    val existingDose = (event.data["dose_number"] as? JsonPrimitive)?.intOrNull
                        ?: doseMonths[existingPreset]?.takeIf { it.size == 1 }?.let { 1 }
                    // Drops a dose already logged under the same preset. A candidate without a
                    // dose is dropped when any event exists for that preset. An event whose dose
                    // can't be resolved matches only candidates without a dose.
                    existingPreset == preset.id && (dose == null || existingDose == dose)
                }
            }.map { dose ->
                BaselineCandidate(
                    key = "vaccine:${preset.id}:${dose ?: "unknown"}",
                    type = "vaccine",
                    title = preset.name + dose?.let { " 第${it}剂" }.orEmpty(),
                    data = buildJsonObject {
                        put("name", preset.name)
                        put("catalog_vaccine_id", preset.id)
                        dose?.let { put("dose_number", it) }
                        put("date_known", false)
                    },
                )
            }
        }.let { planned ->
            if (query.isNotBlank()) return planned.take(8)
            // Orders by the scheduled month of the dose, treating a missing dose_number as dose 1
            // and putting unscheduled presets last. Ties put national ids first and then sort by
            // title, and the list is capped at 14. For example, hepb dose 1 at month 0 precedes
            // polio dose 1 at month 2.
            planned.sortedWith(
                compareBy<BaselineCandidate> { candidate ->
                    val dose = (candidate.data["dose_number"] as? JsonPrimitive)?.intOrNull ?: 1
                    doseMonths[candidate.data.text("catalog_vaccine_id")]?.getOrNull(dose - 1) ?: Int.MAX_VALUE
                }.thenBy { if (it.data.text("catalog_vaccine_id") in nationalIds) 0 else 1 }
                    .thenBy { it.title },
            ).take(14)
        }
    }

    /**
     * A blank query returns the library's recommendations for the current age. Otherwise it
     * returns catalog search matches minus presets already recorded.
     */
    fun milestoneCandidates(
        baby: CloudBaby,
        events: List<CloudEvent>,
        query: String = "",
        today: LocalDate = LocalDate.now(),
    ): List<BaselineCandidate> {
        val progress = MilestoneLibrary.build(baby.id, events)
        val months = ChronoUnit.MONTHS.between(parseCloudBirthDate(baby.birthDate), today).toInt().coerceAtLeast(0)
        val source = if (query.isBlank()) {
            MilestoneLibrary.recommendations(progress, months)
        } else {
            GrowthMilestoneCatalog.search(query)
                .filterNot { it.id in progress.recordedPresetIds }
        }
        return source.map { preset ->
            BaselineCandidate(
                key = "milestone:${preset.id}",
                type = "milestone",
                title = preset.title,
                data = buildJsonObject {
                    put("title", preset.title)
                    put("milestone_preset_id", preset.id)
                    put("milestone_category", preset.category)
                    put("milestone_is_custom", false)
                    put("date_known", false)
                },
            )
        }
    }

    fun custom(type: String, title: String): BaselineCandidate {
        val clean = title.trim()
        // Counting code points means an emoji counts as one of the 24 characters. The trimmed
        // title also goes into the key, so repeating the same custom name collapses under
        // distinctBy.
        require(type in setOf("vaccine", "milestone") && clean.isNotBlank() && clean.codePointCount(0, clean.length) <= 24) {
            "名称请填写1至24个字"
        }
        return BaselineCandidate(
            key = "custom:$type:$clean",
            type = type,
            title = clean,
            data = buildJsonObject {
                // A custom vaccine stores its name under name with no catalog id. A custom
                // milestone stores it under title and is flagged as custom.
                put(if (type == "vaccine") "name" else "title", clean)
                if (type == "milestone") put("milestone_is_custom", true)
                put("date_known", false)
            },
        )
    }

    /**
     * Throws IllegalArgumentException through require. It fails on invalid item data, on two
     * selected milestones with the same identity, or on a preset-identified milestone this baby
     * already has.
     */
    fun validateCandidates(
        babyId: String,
        selected: List<BaselineCandidate>,
        existingEvents: List<CloudEvent> = emptyList(),
    ) {
        val unique = selected.distinctBy { it.key }
        unique.forEach { validateGrowthData(it.type, it.data, null) }
        data class BatchMilestoneIdentity(
            val presetId: String?,
            val title: String?,
            val category: String?,
        )
        val milestones = unique.filter { it.type == "milestone" }
        // Candidates with a project identity compare on that alone. All others compare on their
        // trimmed title plus their category, with a blank category treated as null.
        val batchIdentities = milestones.map { candidate ->
            milestoneProjectIdentity(candidate.data)?.let { BatchMilestoneIdentity(it, null, null) }
                ?: BatchMilestoneIdentity(
                    presetId = null,
                    title = candidate.data.text("title")?.trim(),
                    category = candidate.data.text("milestone_category")?.trim()?.takeIf { it.isNotBlank() },
                )
        }
        // Data class equality compares all three fields, so any duplicate identity makes
        // distinct() shorter.
        require(batchIdentities.distinct().size == batchIdentities.size) {
            "同一个里程碑请选择一次；预设和自定义名称重复时，请取消其中一项再保存。"
        }
        if (milestones.isEmpty()) return
        val existingKeys = existingEvents
            .filter { it.babyId == babyId && !it.deleted && it.type == "milestone" }
            .mapNotNull { milestoneProjectIdentity(it.data) }
            .toSet()
        milestones.forEach { candidate ->
            val key = milestoneProjectIdentity(candidate.data)
            // A candidate whose identity is null is never checked against existing records.
            require(key == null || key !in existingKeys) {
                "所选里程碑已有记录，请先取消重复项目再保存；原有记录会保留。"
            }
        }
    }

    fun batch(
        baby: CloudBaby,
        birth: BaselineMeasurementDraft,
        recent: BaselineMeasurementDraft,
        recentDate: LocalDate,
        selected: List<BaselineCandidate>,
        hasBirthMeasurement: Boolean,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
        existingEvents: List<CloudEvent> = emptyList(),
    ): BaselineBatch {
        // Validation comes first, so an invalid selection throws before any item or UUID is
        // created.
        validateCandidates(baby.id, selected, existingEvents)
        val birthDate = parseCloudBirthDate(baby.birthDate, zone)
        // The recent date must fall inclusively between the birth date and today.
        require(!recentDate.isAfter(today) && !recentDate.isBefore(birthDate)) { "最近测量日期请填写出生日至今天之间的日期" }
        val items = mutableListOf<BaselineSaveItem>()
        // The birth measurement is added only when none is recorded yet and the draft yields data;
        // a null result adds nothing.
        if (!hasBirthMeasurement) birth.data("birth")?.let {
            items.add("出生时的测量", "measurement", birthDate, it, zone)
        }
        recent.data("unknown")?.let { items.add("最近一次测量", "measurement", recentDate, it, zone) }
        selected.distinctBy { it.key }.forEach {
            // Selected items are dated today because their real dates are unknown.
            items.add(it.title, it.type, today, it.data, zone)
        }
        // A batch with no measurement and no selection is rejected.
        require(items.isNotEmpty()) { "先填写一项测量或选择已发生的项目" }
        return BaselineBatch(items)
    }

    /**
     * Each call makes a new random UUID, so building the same input twice gives different item
     * ids. The timestamp is the start of the date in the given zone.
     */
    private fun MutableList<BaselineSaveItem>.add(
        title: String,
        type: String,
        date: LocalDate,
        data: JsonObject,
        zone: ZoneId,
    ) {
        add(
            BaselineSaveItem(
                id = UUID.randomUUID().toString(),
                title = title,
                draft = CoreEventDraft(
                    type = type,
                    timestamp = date.atStartOfDay(zone).toInstant(),
                    data = data,
                ),
            ),
        )
    }
}

/*
 * Builds one ExpandedDayStats per requested date from cloud events, with deleted events dropped
 * first. Each date gets its own slice of events whose timestamp falls on that calendar day in the
 * given zone, and the feeding, water, solid-meal and diaper figures come from that slice. Sleep
 * counts and the night session are instead looked up against every active event. The private
 * helpers read amounts, a meal group's role and a diaper kind from each event's JSON data, with
 * fallbacks when a field is missing.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.hasKnownRecordDate
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

internal fun expandedStats(
    events: List<CloudEvent>,
    dates: List<LocalDate>,
    now: Instant,
    zone: ZoneId,
    birth: LocalDate?
): List<ExpandedDayStats> {
    val active = events.filterNot { it.deleted }
    return dates.map { date ->
        val day = active.filter { it.hasKnownRecordDate() && it.timestamp.atZone(zone).toLocalDate() == date }
        val milk = day.filter { it.type == "feeding" && it.data.feedingKind() == "milk" }
        // Only feedings at or before now feed the water and solid figures, while milk volumes
        // above also include feedings timed later than now.
        val feedings = day.filter { it.type == "feeding" && it.timestamp <= now }
        val water = feedings.filter {
            it.data.feedingKind() == "water" ||
                (it.data.feedingKind() == "solid" && it.amount("water_ml") > 0)
        }
        val solids = feedings.filter { it.data.feedingKind() == "solid" }.sortedBy { it.timestamp }
        // Solid feedings within an hour of the previous one belong to the same meal.
        val solidMeals = mutableListOf<MutableList<CloudEvent>>()
        for (solid in solids) {
            val current = solidMeals.lastOrNull()
            // The gap is measured from the last feeding already in the meal, not the first, so
            // feedings at 12:00, 12:50 and 13:40 chain into one meal.
            if (current != null && Duration.between(current.last().timestamp, solid.timestamp) <= Duration.ofHours(1)) {
                current += solid
            } else {
                solidMeals += mutableListOf(solid)
            }
        }
        // Only a finalized session counts; otherwise both night fields stay null, and wakes are
        // reported only when the session marks them reliable.
        val night = NightSleepStats.session(date, active, now, zone, birth)?.takeIf { it.finalized }
        val diapers = day.filter { it.type == "diaper" }
        val poops = diapers.filter { it.diaperKindOf() in setOf("poop", "both") }
        // A milk feeding with neither feed_type nor type counts as formula, but breast volume
        // needs an explicit breast value; water volume prefers a positive water_ml, e.g. a solid
        // with water_ml 30 adds 30.
        ExpandedDayStats(
            date = date,
            formulaMl = milk.filter { (it.data.text("feed_type") ?: it.data.text("type") ?: "formula") == "formula" }.sumOf { it.amount("amount_ml") },
            breastBottleMl = milk.filter { (it.data.text("feed_type") ?: it.data.text("type")) == "breast" }.sumOf { it.amount("amount_ml") },
            waterMl = water.sumOf { event -> event.amount("water_ml").takeIf { it > 0 } ?: if (event.data.feedingKind() == "water") event.amount("amount_ml") else 0.0 },
            waterCount = water.size,
            waterAmountCount = water.count { it.amount("water_ml") > 0 || (it.data.feedingKind() == "water" && it.amount("amount_ml") > 0) },
            solidMeals = solidMeals.size,
            mainMeals = solidMeals.count { it.mealRole() == "mainMeal" },
            snacks = solidMeals.count { it.mealRole() == "snack" },
            unclassifiedMeals = solidMeals.count { it.mealRole() == null },
            sleepCount = active.count {
                // Sleeps are counted by the day their sleep_start falls on, so a sleep logged on
                // another day can still count here.
                it.type == "sleep" && it.data.text("sleep_start")?.parseCloudInstant()?.atZone(zone)?.toLocalDate() == date
            },
            nightMinutes = night?.minutes,
            nightWakes = night?.wakes?.takeIf { night.reliableWakes },
            peeOnly = diapers.count { it.diaperKindOf() == "pee" },
            poopOnly = diapers.count { it.diaperKindOf() == "poop" },
            mixed = diapers.count { it.diaperKindOf() == "both" },
            littlePoop = poops.count { it.data.text("consistency") == "little" },
            otherPoop = poops.count { it.data.text("consistency") != "little" }
        )
    }
}

/**
 * Missing, non-numeric, infinite, zero or negative values all read as 0.0, so sums and positivity
 * checks ignore them.
 */
private fun CloudEvent.amount(key: String): Double =
    ((data[key] as? JsonPrimitive)?.doubleOrNull?.takeIf { it.isFinite() && it > 0 }) ?: 0.0

/**
 * Yields a role only when the group's recognized roles agree; none, or a mix of mainMeal and
 * snack, gives null.
 */
private fun List<CloudEvent>.mealRole(): String? =
    mapNotNull { it.data.text("meal_role") }
        .filter { it in setOf("mainMeal", "snack") }
        .toSet()
        .singleOrNull()

/**
 * A diaper with no type field is treated as pee.
 */
private fun CloudEvent.diaperKindOf(): String = data.text("diaper_type") ?: data.text("type") ?: "pee"

package com.briteto.babylog.cloud.records

import java.time.LocalDate

/**
 * Every field must be passed; only nightMinutes and nightWakes accept null, distinct from zero.
 */
data class ExpandedDayStats(
    val date: LocalDate,
    val formulaMl: Double,
    val breastBottleMl: Double,
    val waterMl: Double,
    val waterCount: Int,
    val waterAmountCount: Int,
    val solidMeals: Int,
    val mainMeals: Int,
    val snacks: Int,
    val unclassifiedMeals: Int,
    val sleepCount: Int,
    val nightMinutes: Int?,
    val nightWakes: Int?,
    val peeOnly: Int,
    val poopOnly: Int,
    val mixed: Int,
    val littlePoop: Int,
    val otherPoop: Int,
)

/*
 * Pairs a food item's JSON with an approximate date bucket and a reaction flag.
 */
package com.briteto.babylog.cloud.food

import kotlinx.serialization.json.JsonObject

data class FoodBackfillSelection(
    val item: JsonObject,
    val date: FoodHistoryDate = FoodHistoryDate.UNKNOWN,
    val reaction: Boolean = false,
)

/*
 * Carries one food's aggregated history: its key and definition, status, appearances, attempt and
 * reaction counts, and nullable first, last and introduction instants plus an optional latest
 * range object.
 */
package com.briteto.babylog.cloud.food

import com.briteto.babylog.cloud.model.SolidFoodDefinition
import java.time.Instant
import kotlinx.serialization.json.JsonObject

data class TrackedFood(
    val key: String,
    val definition: SolidFoodDefinition,
    val status: FoodStatus,
    val appearances: List<FoodAppearance>,
    val first: Instant?,
    val last: Instant?,
    val attempts: Int,
    val reactionCount: Int,
    val introduction: Instant?,
    val latestRange: JsonObject?,
)

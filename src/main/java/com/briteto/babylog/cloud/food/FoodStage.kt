/*
 * Describes a feeding stage, keeping both the parsed and stored start and flagging an inferred
 * start or texture.
 */
package com.briteto.babylog.cloud.food

import java.time.LocalDate

data class FoodStage(
    val months: Long?,
    val start: LocalDate?,
    val storedStart: String?,
    val inferredStart: Boolean,
    val texture: String?,
    val inferredTexture: Boolean,
    val days: Long?,
    val label: String,
)

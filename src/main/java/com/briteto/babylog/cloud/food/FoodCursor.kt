/*
 * Marks a position by pairing an event timestamp with an id.
 */
package com.briteto.babylog.cloud.food

import java.time.Instant

data class FoodCursor(
    val timestamp: Instant,
    val id: String,
)

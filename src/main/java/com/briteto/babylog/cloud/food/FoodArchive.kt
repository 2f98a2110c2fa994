/*
 * Bundles tracked foods, meal events and food observations into one value.
 */
package com.briteto.babylog.cloud.food

import com.briteto.babylog.cloud.model.CloudEvent

data class FoodArchive(
    val foods: List<TrackedFood>,
    val meals: List<CloudEvent>,
    val observations: List<FoodObservation>,
)

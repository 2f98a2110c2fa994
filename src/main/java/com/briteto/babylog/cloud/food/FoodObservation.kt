/*
 * Groups a trigger event with a text description and related meal events.
 */
package com.briteto.babylog.cloud.food

import com.briteto.babylog.cloud.model.CloudEvent

data class FoodObservation(
    val trigger: CloudEvent,
    val description: String,
    val meals: List<CloudEvent>,
)

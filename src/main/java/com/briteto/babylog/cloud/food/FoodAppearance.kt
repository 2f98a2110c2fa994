/*
 * Holds one event together with its JSON food items and an optional ordinal.
 */
package com.briteto.babylog.cloud.food

import com.briteto.babylog.cloud.model.CloudEvent

import kotlinx.serialization.json.JsonObject

data class FoodAppearance(val event: CloudEvent, val items: List<JsonObject>, val ordinal: Int?)

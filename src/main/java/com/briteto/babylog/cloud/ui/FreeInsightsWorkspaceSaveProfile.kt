/*
 * Exposes saveProfile as a function value that takes a baby, a JSON object and a completion
 * callback.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.food.FoodController
import com.briteto.babylog.cloud.model.CloudBaby

import kotlinx.serialization.json.JsonObject

internal fun FoodController.saveProfileAction(): (CloudBaby, JsonObject, () -> Unit) -> Unit =
    this::saveProfile

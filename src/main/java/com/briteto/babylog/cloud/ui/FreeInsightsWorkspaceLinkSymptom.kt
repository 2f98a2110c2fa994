/*
 * Exposes linkSymptom as a function value that takes an event, a string and a completion callback.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.food.FoodController
import com.briteto.babylog.cloud.model.CloudEvent

internal fun FoodController.linkSymptomAction(): (CloudEvent, String, () -> Unit) -> Unit =
    this::linkSymptom

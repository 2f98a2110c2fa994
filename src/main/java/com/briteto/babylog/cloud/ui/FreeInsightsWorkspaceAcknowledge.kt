/*
 * Exposes the controller's acknowledge method as a function value.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.food.FoodController

internal fun FoodController.acknowledgeAction(): (Collection<String>) -> Unit =
    this::acknowledge

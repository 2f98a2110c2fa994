/*
 * Exposes the controller's load method as a function value that takes an Int.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.food.FoodController

internal fun FoodController.loadAction(): (Int) -> Unit =
    this::load

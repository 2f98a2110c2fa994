/*
 * Builds a Row-scoped lambda that shows one observation as its trigger time plus its description.
 * A viewed marker is appended when the trigger's id is in foodState.acknowledged.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SolidFoodWorkspaceObservationContent(
    item: FoodObservation,
    foodState: FoodUiState
): @Composable RowScope.() -> Unit = { Text(foodTime(item.trigger.timestamp) + " · " + item.description + if (foodState.acknowledged.contains(item.trigger.id)) "（已查看）" else "") }

/*
 * Places the food archive's refresh menu in a row. Refreshing calls the controller's load with 0,
 * and the action is disabled while the UI state reports loading.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.briteto.babylog.cloud.food.FoodController
import com.briteto.babylog.cloud.food.FoodUiState
import com.briteto.babylog.ui.PageRefreshMenu

@Composable
internal fun RowScope.FoodArchiveRefreshMenu(
    controller: FoodController,
    foodUi: FoodUiState,
) {
    PageRefreshMenu(
        title = "辅食档案",
        onRefresh = { controller.load(0) },
        refreshTag = "food-archive-refresh",
        refreshEnabled = !foodUi.loading,
    )
}

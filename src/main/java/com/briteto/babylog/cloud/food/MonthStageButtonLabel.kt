/*
 * Shows the meal label from twelve months, else complementary food.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun MonthStageButtonLabel(stage: FoodStage) {
  Text(if ((stage.months ?: 0L) >= 12L) "记录餐食" else "记录辅食")
}

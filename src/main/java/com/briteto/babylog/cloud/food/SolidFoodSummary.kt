/*
 * Shows today's solid-food summary. Meals with a known date on the device's current local day are
 * listed newest first, then every food still being watched with the hours left in its window.
 * Detail buttons write a meal id or a food key into separate shared states instead of navigating
 * directly.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.cloud.model.solidMealHasKnownDate
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

internal class SolidFoodSummary(
    private val now: Instant,
    private val archive: FoodArchive,
    private val mealDetailState: MutableState<String?>,
    private val detailState: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Today is computed in the same system zone used for each meal below, so both sides of the
        // date comparison agree on the day boundary.
        val today = now.atZone(ZoneId.systemDefault()).toLocalDate()
        val meals = archive.meals
            .filter { solidMealHasKnownDate(it.data) }
            .filter { it.timestamp.atZone(ZoneId.systemDefault()).toLocalDate() == today }
            .sortedByDescending { it.timestamp }
        if (meals.isEmpty()) Text("今天还没有辅食记录")
        meals.forEach { event ->
            Text("${foodTime(event.timestamp)} · ${mealNames(event)}")
            TextButton(
                onClick = remember(mealDetailState, event) { { mealDetailState.value = event.id } },
                modifier = Modifier.testTag("food-meal-details-${event.id}")
            ) { SolidFoodDetailsLabel() }
        }
        archive.foods.filter { it.status == FoodStatus.WATCHING }.forEach { food ->
            // Whole hours left in the 72-hour observation window, never below zero
            val remaining = food.introduction
                ?.let { introduction ->
                    Duration.between(introduction, now).seconds
                        .let { (72 * 60 * 60 - it).coerceAtLeast(0) / 3600 }
                }
            TextButton(
                onClick = remember(detailState, food) { { detailState.value = food.key } }
            ) {
                // A null remaining value drops the window suffix through orEmpty. For example, a
                // food introduced 30 hours ago gives (259200 − 108000) / 3600 = 42 hours, and
                // after 72 hours it shows 0.
                Text(
                    "${food.definition.name} · 观察中${remaining?.let { "，窗口约剩${it}小时" }.orEmpty()}"
                )
            }
        }
    }
}

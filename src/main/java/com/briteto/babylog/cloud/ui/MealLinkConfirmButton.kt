/*
 * Button that finishes choosing a meal to link: it closes the food-symptom chooser, starts a
 * symptom record, and hands the chosen meal id on as the initial link.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.model.CloudEvent

internal class MealLinkConfirmButton(
    private val pendingMealLink: MutableState<String?>,
    private val choosingFoodSymptom: MutableState<Boolean>,
    private val actions: RecordActions,
    private val initialMealLink: MutableState<String?>,
    private val meals: List<CloudEvent>
) {
    @Composable
    operator fun invoke() {
        // The pending id is copied into link before pendingMealLink is cleared; otherwise the
        // stored link would be null. initialMealLink is set only after actions.add, so add runs
        // before the link is stored.
        TextButton(
            onClick = {
                val link = pendingMealLink.value
                choosingFoodSymptom.value = false
                pendingMealLink.value = null
                actions.add("symptom")
                initialMealLink.value = link
            },
            // Only enabled while the chosen meal is still in the list.
            enabled = pendingMealLink.value != null && meals.any { it.id == pendingMealLink.value },
        ) { Text("关联这一餐并记录") }
    }
}

/*
 * Button that leaves the food-symptom chooser without a meal link and starts a symptom record.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SymptomConfirmButton(
    private val choosingFoodSymptom: MutableState<Boolean>,
    private val pendingMealLink: MutableState<String?>,
    private val actions: RecordActions
) {
    @Composable
    operator fun invoke() {
        // It is always enabled. It drops any meal picked in the chooser by clearing
        // pendingMealLink and leaves initialMealLink untouched.
        TextButton(
            onClick = {
                choosingFoodSymptom.value = false
                pendingMealLink.value = null
                actions.add("symptom")
            },
        ) { Text("不关联，直接记录") }
    }
}

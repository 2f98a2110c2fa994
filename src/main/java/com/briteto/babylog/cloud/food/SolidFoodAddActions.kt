/*
 * Renders the add actions for solid food: a primary button that records a meal and an outlined one
 * that records a symptom. Both are disabled while food data is loading.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class SolidFoodAddActions(
    private val canAdd: Boolean,
    private val stage: FoodStage,
    private val foodState: FoodUiState,
    private val onRecordMeal: () -> Unit,
    private val onRecordSymptom: (String?) -> Unit
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        if (!canAdd) return
        Button(
            onClick = onRecordMeal,
            enabled = !foodState.loading,
            modifier = Modifier.testTag("solid-food-add")
        ) { SolidFoodWorkspaceAddLabel(stage) }
        // Keyed on onRecordSymptom so the null-argument wrapper is rebuilt only when the callback
        // changes.
        val symptom = remember(onRecordSymptom) { { onRecordSymptom(null) } }
        OutlinedButton(onClick = symptom, enabled = !foodState.loading) { SolidFoodSymptomLabel() }
    }
}

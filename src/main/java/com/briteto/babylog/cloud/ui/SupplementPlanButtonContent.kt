/*
 * Shows a supplement-plan shortcut button. It collects the free-supplements state with lifecycle
 * awareness and recomposes when that state changes. The button appears only if the state's
 * metadata says the plan can be managed.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Supplement-plan shortcut button; shown only while no plan exists and nothing is due today. */
internal class SupplementPlanButtonContent(
    private val model: CloudViewModel,
    private val actions: RecordActions,
) {
    @Composable
    operator fun invoke() {
        val state by model.freeSupplements.state.collectAsStateWithLifecycle()
        val metadata = state.metadata
        val plan = metadata?.current.orEmpty()
        // Null metadata fails the canManage check and hides the button. A null current plan counts
        // as empty through orEmpty().
        if (metadata?.canManage == true && plan.isEmpty() && model.freeSupplements.visibleToday().isEmpty()) {
            // addSupplementPlan is passed as the handler itself, not invoked here, so it must be a
            // function-typed property.
            TextButton(
                onClick = actions.addSupplementPlan,
                modifier = Modifier.heightIn(min = 48.dp).testTag("home-add-supplement-plan"),
            ) { Text("设置补剂提醒") }
        }
    }
}

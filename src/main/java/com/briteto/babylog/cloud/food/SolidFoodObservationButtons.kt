/*
 * Lists pending food observations as full-width buttons, followed by an overflow link and an
 * acknowledge-all action. Tapping a row or the overflow link only writes a marker into the shared
 * observationState: the trigger id or the literal "all". Whatever reads that state opens the
 * matching view. Acknowledging passes the trigger ids of every pending observation, not just the
 * visible ones.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class SolidFoodObservationButtons(
    private val pending: List<FoodObservation>,
    private val observationState: MutableState<String?>,
    private val onAcknowledge: (Collection<String>) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // At most eight rows are drawn. For example, with 11 pending, rows 1 to 8 show and the
        // overflow link reports all 11.
        pending.take(8).forEach { observation ->
            TextButton(
                onClick = remember(observationState, observation) {
                    { observationState.value = observation.trigger.id }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("food-observation-${observation.trigger.id}")
            ) {
                Text("${foodTime(observation.trigger.timestamp)} · ${observation.description}")
            }
        }
        if (pending.size > 8) {
            TextButton(
                onClick = remember(observationState) {
                    { observationState.value = "all" }
                }
            ) { Text("查看全部${pending.size}条") }
        }
        TextButton(
            onClick = remember(onAcknowledge, pending) { { onAcknowledge(pending.map { it.trigger.id }) } }
        ) { SolidFoodAcknowledgeAllLabel() }
    }
}

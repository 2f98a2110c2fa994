/*
 * Draws the body of a food observation dialog in two stages: a list of observation triggers to
 * pick from, then the details of the picked one with its meals. Which stage shows depends on the
 * caller-owned `selectedId` state, while `mealId` and `unrelated` hold the user's choice between
 * recomposition passes. The confirm button either passes the trigger and chosen meal to `link`,
 * handing over `dismiss` so the caller closes the dialog, or calls `acknowledge` for the trigger
 * and closes at once.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.briteto.babylog.R
import com.briteto.babylog.cloud.model.CloudEvent

internal class FoodObservationDialogContent(
    private val items: List<FoodObservation>,
    private val canEdit: (CloudEvent) -> Boolean,
    private val error: String?,
    private val busy: Boolean,
    private val mealId: MutableState<String?>,
    private val link: (CloudEvent, String, () -> Unit) -> Unit,
    private val dismiss: () -> Unit,
    private val acknowledge: (Collection<String>) -> Unit,
    private val selectedId: MutableState<String?>,
    private val unrelated: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The selection is looked up again on every recomposition. If `selectedId` names a trigger
        // that is not in `items`, the chooser list shows again.
        val selected = items.firstOrNull { it.trigger.id == selectedId.value }
        if (selected == null) {
            // Nothing picked yet: offer each observation's trigger as a choice.
            for (item in items) {
                // The click lambda is keyed on both the state and the item, so each button sets
                // its own trigger id.
                val selectItem = remember(selectedId, item) { { selectedId.value = item.trigger.id } }
                TextButton(onClick = selectItem) {
                    FoodObservationTriggerLabel(item)
                }
            }
            // Returning early keeps the detail section out of the chooser stage.
            return
        }
        Text(foodTime(selected.trigger.timestamp) + " · " + selected.description)
        Text("以下餐次包含首次尝试食材，发生在这条记录之前72小时内。仅表示时间接近，不能判断原因。")
        // Meals can only be picked for editable symptom triggers. Any other trigger lists its
        // meals as plain text, and confirming just acknowledges it.
        val canChoose = selected.trigger.type == "symptom" && canEdit(selected.trigger)
        for (meal in selected.meals) {
            if (canChoose) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    RadioButton(
                        selected = mealId.value == meal.id,
                        onClick = { mealId.value = meal.id; unrelated.value = false },
                        modifier = Modifier.testTag("food-observation-meal-${meal.id}"),
                        enabled = !busy,
                    )
                    TextButton(onClick = { mealId.value = meal.id; unrelated.value = false }, enabled = !busy) {
                        MealOptionLabel(meal)
                    }
                }
            } else {
                Text(foodTime(meal.timestamp) + " · " + mealNames(meal))
            }
        }
        if (canChoose) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                RadioButton(
                    selected = unrelated.value,
                    onClick = { unrelated.value = true; mealId.value = null },
                    enabled = !busy,
                )
                TextButton(onClick = { unrelated.value = true; mealId.value = null }, enabled = !busy) {
                    Text(stringResource(R.string.food_observation_unrelated_action))
                }
            }
        }
        Text(
            if (canChoose && mealId.value != null) {
                "关联只保存你选择的记录关系，不表示这餐或某种食材导致不适。"
            } else {
                "知道了只影响你在本机看到的待查看提示，家人的记录仍会保留。"
            },
            style = MaterialTheme.typography.bodySmall,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // For example, with `canChoose` true, no meal picked and `unrelated` false, the button
        // stays disabled. Without `canChoose`, only `busy` disables it.
        val enabled = !busy && (!canChoose || mealId.value != null || unrelated.value)
        Button(
            onClick = {
                if (canChoose && mealId.value != null) {
                    // The null check just above guarantees a meal id here. Passing `dismiss`
                    // leaves closing to `link`.
                    link(selected.trigger, requireNotNull(mealId.value), dismiss)
                } else {
                    // Only this trigger's id is acknowledged, as a one-element list.
                    acknowledge(listOf(selected.trigger.id))
                    dismiss()
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("food-observation-confirm"),
            enabled = enabled,
        ) {
            ConfirmButtonLabel(canChoose, mealId)
        }
    }
}

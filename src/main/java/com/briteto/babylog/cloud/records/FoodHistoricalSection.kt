/*
 * Connects the historical food fields to the form state: each edit is serialized as a JSON array
 * string into foodJson, and editing is disabled while busy.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.food.FoodHistoricalFields
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

@Composable
internal fun ColumnScope.FoodHistoricalSection(
    foods: List<JsonObject>,
    busy: Boolean,
    foodJson: MutableState<String>,
) {
    FoodHistoricalFields(
        items = foods,
        enabled = !busy,
        change = { foodJson.value = JsonArray(it).toString() },
    )
}

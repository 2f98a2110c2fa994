/*
 * Connects the solid-food picker to the record form. It turns the typed time into an instant,
 * finds recent ingredients relative to that instant, and applies each picker edit to the JSON
 * array stored in foodJson. Each successful edit also clears any local error.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.recentSolidFoodIngredients
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

@Composable
internal fun ColumnScope.FoodPickerSection(
    initial: Instant,
    original: CloudEvent?,
    recent: List<CloudEvent>,
    babyId: String,
    foods: List<JsonObject>,
    foodJson: MutableState<String>,
    localError: MutableState<String?>,
    foodInput: MutableState<String>,
    busy: Boolean,
    historical: Boolean,
    zone: ZoneId?,
    time: MutableState<String>,
) {
    // Any exception while parsing the typed time, including one raised when zone is null, falls
    // back to initial, so a reference instant always exists.
    val reference = runCatching {
        parseRecordLocalTime(time.value, original?.timestamp ?: initial, zone!!)
    }.getOrDefault(initial)
    // The result is kept across recompositions and recomputed only when one of these four keys
    // changes.
    val recentFoods = remember(recent, babyId, reference, original?.id) {
        recentSolidFoodIngredients(recent, babyId, reference, original?.id)
    }
    SolidFoodPicker(
        foods = foods,
        onFoodsChange = { update ->
            val current = Json.parseToJsonElement(foodJson.value).jsonArray
                .map { it.jsonObject }
            foodJson.value = JsonArray(update(current)).toString()
            localError.value = null
        },
        query = foodInput.value,
        onQueryChange = { foodInput.value = it },
        enabled = !busy,
        recentFoods = recentFoods,
        onError = { localError.value = it },
        showHint = !historical,
    )
}

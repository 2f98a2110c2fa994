/*
 * Builds the food part of a record editor. Preset amount chips and a free-text field both edit the
 * one description state, while the meal editor edits a JSON object kept as text in
 * foodDetailsState; every edit clears localErrorState. The time typed in timeState is parsed into
 * a preview timestamp, so the meal fields follow the time the user has entered.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.briteto.babylog.cloud.food.FoodMealFields
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.SolidFoodCatalog

import java.time.Instant
import java.time.ZoneId

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

@Composable
internal fun ColumnScope.AdditionalCloudRecordEditorFoodSection(
    descriptionState: MutableState<String>,
    localErrorState: MutableState<String?>,
    busy: Boolean,
    base: JsonObject,
    foodDetailsState: MutableState<String>,
    birthDate: String,
    initial: Instant,
    zone: ZoneId?,
    original: CloudEvent?,
    timeState: MutableState<String>,
) {
    val description = descriptionState.value
    val changeDescription = remember(descriptionState, localErrorState) {
        { value: String ->
            descriptionState.value = value
            localErrorState.value = null
        }
    }
    SolidFoodAmountChips(description, changeDescription, !busy)
    // When amountPreset finds an entry for the stored description, the field shows that entry's
    // label; otherwise it shows the stored text unchanged, and typing replaces the stored value
    // directly.
    val amountDescription = SolidFoodCatalog.amountPreset(descriptionState.value)?.label ?: descriptionState.value
    val changeAmountDescription = remember(descriptionState, localErrorState) {
        { value: String ->
            descriptionState.value = value
            localErrorState.value = null
        }
    }
    AdditionalTextField(
        value = amountDescription,
        onValueChange = changeAmountDescription,
        label = "食量描述（选填，也可自行填写）",
        testTag = "record-amount-description",
        busy = busy,
    )
    // Reparsed on every recomposition; the stored text must be a JSON object, or parsing or the
    // jsonObject cast throws.
    val foodDetails = Json.parseToJsonElement(foodDetailsState.value).jsonObject
    val changeFoodDetails = remember(foodDetailsState, localErrorState) {
        { value: JsonObject ->
            foodDetailsState.value = value.toString()
            localErrorState.value = null
        }
    }
    val zoneId = zone
    // Falls back to the initial time when the entered time can't be parsed.
    val previewTimestamp = runCatching {
        // When editing, the original event's timestamp is the reference for the parse; for a new
        // record it is initial.
        parseRecordLocalTime(timeState.value, original?.timestamp ?: initial, zoneId!!)
    }.getOrDefault(initial)
    FoodMealFields(
        base,
        patch = foodDetails,
        change = changeFoodDetails,
        enabled = !busy,
        birthDate = birthDate,
        timestamp = previewTimestamp,
        zone = zoneId!!,
    )
}

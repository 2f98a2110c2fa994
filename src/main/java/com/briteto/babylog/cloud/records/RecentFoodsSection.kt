/*
 * Shows recent meals that can be copied into the food form and tracks whether a copied meal is
 * still intact. The four form fields are captured together as one JSON string. After a copy,
 * reuseApplied holds that capture and reuseSource holds the meal's content key, so the meal shows
 * as selected only while the form still equals the capture. Applying a meal saves the previous
 * capture in reuseBefore before it overwrites the fields.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.food.FoodRecentMeals
import com.briteto.babylog.cloud.food.foodReuseContentKey
import com.briteto.babylog.cloud.food.foodReuseData
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.foodItems
import com.briteto.babylog.cloud.model.text
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
internal fun ColumnScope.RecentFoodsSection(
    meals: List<CloudEvent>,
    busy: Boolean,
    reuseSource: MutableState<String?>,
    reuseApplied: MutableState<String?>,
    foodJson: MutableState<String>,
    description: MutableState<String>,
    foodDetails: MutableState<String>,
    notes: MutableState<String>,
    recent: List<CloudEvent>,
    babyId: String,
    reference: Instant?,
    reuseBefore: MutableState<String?>,
) {
    // The key order and field set must match the captures built inside apply, because selection
    // compares the strings exactly.
    val currentReuseDraft = buildJsonObject {
        put("food_json", foodJson.value)
        put("description", description.value)
        put("details", foodDetails.value)
        put("notes", notes.value)
    }.toString()
    // The reused meal stays selected only while the form still matches what was applied.
    val selectedMeal = if (reuseApplied.value == currentReuseDraft) reuseSource.value else null
    FoodRecentMeals(
        events = meals,
        enabled = !busy,
        appliedKey = selectedMeal,
        apply = { meal ->
            // Nothing to do when this meal is already applied and the form is unchanged.
            if (reuseSource.value != foodReuseContentKey(meal) ||
                reuseApplied.value != buildJsonObject {
                    put("food_json", foodJson.value)
                    put("description", description.value)
                    put("details", foodDetails.value)
                    put("notes", notes.value)
                }.toString()
            ) {
                // These values are read before any field is overwritten, so reuseBefore records
                // the form as it stood before the copy.
                val oldFoodJson = foodJson.value
                val oldDescription = description.value
                val oldDetails = foodDetails.value
                val oldNotes = notes.value
                // A meal can only be applied when reference is non-null; otherwise this line
                // throws.
                val reference = reference!!
                val detail = foodReuseData(meal, recent, babyId, reference)
                val oldDraft = buildJsonObject {
                    put("food_json", oldFoodJson)
                    put("description", oldDescription)
                    put("details", oldDetails)
                    put("notes", oldNotes)
                }.toString()
                reuseBefore.value = oldDraft
                foodJson.value = JsonArray(foodItems(detail)).toString()
                description.value = detail.text("amount_description").orEmpty()
                // Notes are always cleared rather than copied from the meal.
                notes.value = ""
                // food_items and amount_description fill their own fields, and every other key
                // goes into foodDetails. For example, the keys {food_items, amount_description, x}
                // leave {x}.
                foodDetails.value = JsonObject(
                    detail.filterKeys { it !in setOf("food_items", "amount_description") },
                ).toString()
                // This capture is taken after all four fields are set, so it equals
                // currentReuseDraft on the next composition and the meal shows as selected.
                reuseApplied.value = buildJsonObject {
                    put("food_json", foodJson.value)
                    put("description", description.value)
                    put("details", foodDetails.value)
                    put("notes", notes.value)
                }.toString()
                // The key is stored last. Applying the same meal again with the form unchanged
                // then skips the whole block.
                reuseSource.value = foodReuseContentKey(meal)
            }
        },
    )
}

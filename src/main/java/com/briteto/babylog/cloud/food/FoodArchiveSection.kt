/*
 * Draws the food archive browser: a search field and a filter chip row write into states the
 * caller owns, and the list below shows the caller's already filtered visible foods grouped by
 * category. Nothing is filtered here, because visible arrives ready-made. Tapping a row stores
 * that food's key in the detail state.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.briteto.babylog.cloud.model.SolidFoodCatalog
import com.briteto.babylog.ui.SettingsRow

@Composable
internal fun ColumnScope.FoodArchiveSection(
    query: MutableState<String>,
    filter: MutableState<String>,
    visible: List<TrackedFood>,
    archive: FoodArchive,
    detail: MutableState<String?>,
) {
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth().testTag("food-archive-search"),
        singleLine = true,
        label = { Text("Search foods") },
    )

    val filters = listOf(
        "all" to "\u5168\u90e8",
        "watching" to "\u89c2\u5bdf\u4e2d",
        "reaction" to "\u6709\u4e0d\u9002",
        "allergen" to "\u5e38\u89c1\u8fc7\u654f\u539f",
    )
    // A null selection from the chips is mapped back to "all", so filter never holds null and
    // clearing a chip returns to the unfiltered view.
    FoodChips(
        filters,
        filter.value,
        { filter.value = it ?: "all" },
        true,
        false,
    )

    // The count appears only when something is visible. Otherwise the branch below shows one of
    // two empty messages, telling an archive with no foods apart from one whose foods are all
    // hidden.
    if (visible.isNotEmpty()) {
        Text(
            "${visible.size}\u79cd\u98df\u6750",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (visible.isEmpty()) {
        Text(
            if (archive.foods.isEmpty()) {
                "\u5c1a\u65e0\u8f85\u98df\u98df\u6750\u8bb0\u5f55\uff0c\u53ef\u4ee5\u8bb0\u5f55\u4e00\u9910\u6216\u8865\u5168\u4e4b\u524d\u5403\u8fc7\u7684\u98df\u6750\u3002"
            } else {
                "\u6ca1\u6709\u7b26\u5408\u7b5b\u9009\u7684\u98df\u6750\u3002"
            },
        )
    }

    // groupBy keeps categories in the order they first appear in visible and keeps each category's
    // foods in their original order, so the caller's ordering decides the layout.
    visible.groupBy { it.definition.category }.forEach { (category, foods) ->
        Text(SolidFoodCatalog.categoryLabel(category), style = MaterialTheme.typography.titleSmall)
        foods.forEach { food ->
            SettingsRow(
                title = food.definition.name,
                subtitle = "${food.status.label} \u00b7 ${foodLastRecordLabel(food)}",
                modifier = Modifier.testTag("food-detail-${food.key}"),
                onClick = { detail.value = food.key },
            )
        }
    }
}

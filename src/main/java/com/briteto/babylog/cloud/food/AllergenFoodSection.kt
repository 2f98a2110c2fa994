/*
 * Renders the nine allergen codes as a two-column grid. Each cell summarises the status of the
 * matching foods in the archive and toggles the shared allergen selection held in the caller's
 * MutableState. A cell click writes its code into that state, or clears the state if that code is
 * already selected. A reset button appears only while an allergen is selected, so the caller can
 * read the state to filter its food list.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.SolidFoodCatalog
import com.briteto.babylog.ui.BabyLogTheme

@Composable
internal fun ColumnScope.AllergenFoodSection(archive: FoodArchive, allergen: MutableState<String?>) {
    // Each allergen shows the earliest status (by enum order) among its foods; untried if none.
    val allergens = listOf(
        "milk", "egg", "wheat",
        "soy", "peanut", "treeNut",
        "fish", "shellfish", "sesame",
    )
    // chunked(2) on nine codes gives four pairs and then a single code, so the last row has one
    // cell, which spans the whole row width through weight(1f).
    allergens.chunked(2).forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { code ->
                val foods = archive.foods.filter { it.definition.allergen == code }
                // For example, foods with status ordinals 2 and 0 give the status at ordinal 0.
                val status = foods.minByOrNull { it.status.ordinal }?.status ?: FoodStatus.UNTRIED
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clickable {
                            // Tapping the selected cell again clears it, while tapping another
                            // code replaces it, so at most one allergen is selected at a time.
                            allergen.value = if (allergen.value == code) null else code
                        }
                        .testTag("food-allergen-$code")
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Falls back to the raw code when the catalog has no label for it.
                    Text(
                        SolidFoodCatalog.allergenLabel(code) ?: code,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        status.label,
                        color = BabyLogTheme.colors.secondaryText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }

    if (allergen.value != null) {
        TextButton(onClick = { allergen.value = null }) { Text("Show all foods") }
    }
}

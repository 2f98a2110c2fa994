/*
 * Builds the Compose picker for the solid foods in one record. It shows the chosen foods as
 * removable cards, then a search field. When the search is empty it also shows recent foods and
 * category chips. Below these sit a two-column grid of catalog choices and, when the query has no
 * catalog match, a button that adds the query as a custom food. The caller owns the food list and
 * the query. Food edits go up through onFoodsChange as a function of the current list, and
 * messages go up through onError. The category choice is the only state held here, and
 * SolidFoodAmountChips separately reports the id of a chosen amount preset.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.food.foodIdentity
import com.briteto.babylog.cloud.model.SolidFoodAmount
import com.briteto.babylog.cloud.model.SolidFoodCatalog
import com.briteto.babylog.cloud.model.SolidFoodDefinition
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory

import kotlinx.serialization.json.JsonObject

/**
 * Solid-food picker. Custom names are available when the catalog has no match.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SolidFoodPicker(
    foods: List<JsonObject>,
    onFoodsChange: ((List<JsonObject>) -> List<JsonObject>) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    enabled: Boolean,
    recentFoods: List<SolidFoodDefinition> = emptyList(),
    onError: (String?) -> Unit = {},
    showHint: Boolean = false,
) {
    // Null means the common-foods chip is active. rememberSaveable keeps the choice when the
    // screen is recreated.
    var selectedCategory by rememberSaveable { mutableStateOf<String?>(null) }
    val trimmedQuery = query.trim()
    // A non-blank query searches without the selected category, so picking a category and then
    // typing searches every category, as the note at 147 says. With no query, the category decides
    // between the featured list and a category-only search.
    val visibleFoods = when {
        trimmedQuery.isNotEmpty() -> SolidFoodCatalog.search(trimmedQuery)
        selectedCategory == null -> SolidFoodCatalog.featured
        else -> SolidFoodCatalog.search("", selectedCategory)
    }
    val addFood: (SolidFoodDefinition) -> Unit = { definition ->
        try {
            onFoodsChange { SolidFoodCatalog.add(it, definition) }
            onQueryChange("")
            onError(null)
        } catch (e: IllegalArgumentException) {
            onError(e.message ?: "请检查食材名称")
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (foods.isNotEmpty()) {
            // This count uses the raw list, so duplicates are counted, while the cards below are
            // deduplicated.
            Text("已选择 ${foods.size} 项", style = MaterialTheme.typography.titleSmall)
            // Entries with the same foodIdentity are shown as one card. For example, two stored
            // entries for the same food give one card, and its remove button drops both.
            val uniqueFoods = foods.distinctBy(::foodIdentity)
            uniqueFoods.forEachIndexed { index, food ->
                val definition = SolidFoodCatalog.definition(food)
                BabyLogCard(
                    padding = PaddingValues(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                ) {
                    // The index is the card's position in the deduplicated list, and it is used
                    // only in the remove button's test tag.
                    foodCardContent(showHint, food, enabled, onFoodsChange, onError, index, definition)
                }
            }
        }
        // Any edit clears the current error, so a stale message does not outlive the text that
        // caused it.
        OutlinedTextField(
            value = query,
            onValueChange = { onQueryChange(it); onError(null) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("record-food-name"),
            enabled = enabled,
            label = { searchLabel() },
            trailingIcon = if (query.isNotEmpty()) {
                {
                    // This button shows for any non-empty raw query, including one that is only
                    // spaces.
                    IconButton(
                        onClick = { onQueryChange("") },
                        enabled = enabled,
                        modifier = Modifier.testTag("record-food-search-clear"),
                    ) { clearIcon() }
                }
            } else null,
            singleLine = true,
        )
        if (trimmedQuery.isEmpty()) {
            // Recent foods appear only on the common-foods tab, and only when the caller supplied
            // some.
            if (selectedCategory == null && recentFoods.isNotEmpty()) {
                Text("最近记录中出现的食材", style = MaterialTheme.typography.titleSmall)
                Text(
                    text = "仅显示已加载记录中的食材。",
                    color = BabyLogTheme.colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
                SolidFoodChoices(recentFoods, foods, enabled, "record-food-recent", addFood)
            }
            LazyRow(
                modifier = Modifier.testTag("record-food-categories"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The first chip stands for "no category" and sets the state back to null.
                item {
                    FilterChip(
                        selected = selectedCategory == null,
                        onClick = { selectedCategory = null },
                        modifier = Modifier.heightIn(min = 48.dp),
                        label = SolidFoodPickerSingletons.commonFoodsLabel,
                        enabled = enabled,
                    )
                }
                // Each category is a pair. The first element is the list key and the value stored
                // in selectedCategory, and the second is the shown label.
                items(SolidFoodCatalog.categories, key = { it.first }) { (name, label) ->
                    FilterChip(
                        selected = selectedCategory == name,
                        onClick = { selectedCategory = name },
                        modifier = Modifier.heightIn(min = 48.dp),
                        label = { Text(label) },
                        enabled = enabled,
                    )
                }
            }
        } else {
            Text(
                text = "搜索全部分类",
                color = BabyLogTheme.colors.secondaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Catalog choices always render, and an empty list simply yields no rows.
        SolidFoodChoices(visibleFoods, foods, enabled, "record-food-catalog", addFood)
        // This message needs an empty search result. The custom button below can still appear next
        // to partial results.
        if (trimmedQuery.isNotEmpty() && visibleFoods.isEmpty()) {
            Text("目录中没有匹配项，可以作为自定义食材添加。", style = MaterialTheme.typography.bodySmall)
        }
        // Custom entry is offered only when SolidFoodCatalog.match returns null for the trimmed
        // query.
        if (trimmedQuery.isNotEmpty() && SolidFoodCatalog.match(trimmedQuery) == null) {
            // Custom names are limited to 24 code points.
            val valid = trimmedQuery.codePointCount(0, trimmedQuery.length) <= 24
            // This definition is used only to check whether the custom food is already chosen.
            // SolidFoodCatalog.custom may return null, and then the button counts as unselected.
            val definition = if (valid) SolidFoodCatalog.custom(trimmedQuery) else null
            val selected = definition != null && SolidFoodCatalog.isSelected(foods, definition)
            // The button is enabled only when the picker is enabled, the name is within the limit,
            // and the custom food is not already chosen.
            OutlinedButton(
                onClick = {
                    try {
                        // The definition is built again on click, and any IllegalArgumentException
                        // from SolidFoodCatalog.custom is caught here. addFood handles failures
                        // from adding on its own.
                        SolidFoodCatalog.custom(trimmedQuery)?.let(addFood)
                    } catch (e: IllegalArgumentException) {
                        onError(e.message)
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .testTag("record-food-add"),
                enabled = enabled && valid && !selected,
            ) {
                // Once the custom food is in the list, the label changes to show it is chosen
                // rather than offering to add it again.
                Text(if (selected) "已选择“$trimmedQuery”" else "添加自定义食材“$trimmedQuery”")
            }
            if (!valid) {
                Text(
                    text = "食材名称请控制在24字以内。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // This disclaimer is always shown, whatever the search or category state.
        Text(
            text = "食材目录和标签用于整理记录，不表示适宜性或添加顺序。",
            color = BabyLogTheme.colors.secondaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Lays out choices as cards in rows of two. A chosen card is tinted, marked selected for
 * accessibility, and shows a check icon.
 */
@Composable
private fun SolidFoodChoices(
    choices: List<SolidFoodDefinition>,
    selected: List<JsonObject>,
    enabled: Boolean,
    testPrefix: String,
    onSelect: (SolidFoodDefinition) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chunks of two put, for example, five choices into rows of 2, 2 and 1.
        choices.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { definition ->
                    val isSelected = SolidFoodCatalog.isSelected(selected, definition)
                    val tone = BabyLogTheme.colors.tone(CareCategory.SOLID_FOOD)
                    // The click handler is null when the picker is disabled or the food is already
                    // chosen, so a chosen food cannot be added twice from this grid.
                    BabyLogCard(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 64.dp)
                            .testTag("$testPrefix-${definition.id}")
                            .semantics { this.selected = isSelected },
                        color = tone.tint.takeIf { isSelected },
                        onClick = if (enabled && !isSelected) { { onSelect(definition) } } else null,
                        contentDescription = "添加${definition.name}",
                        padding = PaddingValues(10.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(definition.name, style = MaterialTheme.typography.titleSmall)
                                // The allergen line appears only when
                                // SolidFoodCatalog.allergenLabel returns a label for this
                                // definition's allergen.
                                SolidFoodCatalog.allergenLabel(definition.allergen)?.let {
                                    Text(
                                        "常见过敏原：$it",
                                        color = BabyLogTheme.colors.secondaryText,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                if (isSelected) {
                                    Text("已选择", color = tone.strong, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            if (isSelected) Icon(Icons.Rounded.CheckCircle, null, Modifier.size(18.dp), tone.strong)
                        }
                    }
                }
                // A lone card in the last row is paired with a weighted spacer so it keeps half
                // the width instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * The search label and clear icon come from SolidFoodPickerSingletons, so each is one shared
 * lambda.
 */
@Composable
private fun searchLabel() = SolidFoodPickerSingletons.searchFieldLabel()

@Composable
private fun clearIcon() = SolidFoodPickerSingletons.clearSearchIcon()

/**
 * Shows the preset's label text as the chip label.
 */
@Composable
private fun amountLabel(amount: SolidFoodAmount) = Text(amount.label)

/**
 * A chosen food: its name, its allergen when [showHint] asks for it, and a button that removes it.
 */
@Composable
private fun foodCardContent(
    showHint: Boolean,
    food: JsonObject,
    enabled: Boolean,
    onFoodsChange: ((List<JsonObject>) -> List<JsonObject>) -> Unit,
    onError: (String?) -> Unit,
    index: Int,
    definition: SolidFoodDefinition?,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The catalog name wins, then the stored "name" field, and otherwise empty text.
            Text(definition?.name ?: food.text("name").orEmpty(), style = MaterialTheme.typography.titleSmall)
            // When the definition is null, null is passed to allergenLabel, and the hint shows
            // only if that call returns a label.
            if (showHint) SolidFoodCatalog.allergenLabel(definition?.allergen)?.let {
                Text("常见过敏原：$it", color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Every entry sharing this food's identity goes, since they showed as one card.
        TextButton(
            onClick = {
                onFoodsChange { foods -> foods.filterNot { foodIdentity(it) == foodIdentity(food) } }
                onError(null)
            },
            enabled = enabled,
            modifier = Modifier.testTag("record-food-remove-$index"),
            content = SolidFoodPickerSingletons.removeText,
        )
    }
}

/**
 * Marks the chip whose id equals SolidFoodCatalog.amountPreset(value)?.id. A value with no
 * matching preset leaves every chip unmarked. Clicking any chip, even the marked one, reports that
 * preset's id through onSelect.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SolidFoodAmountChips(
    value: String,
    onSelect: (String) -> Unit,
    enabled: Boolean,
) {
    val selectedId = SolidFoodCatalog.amountPreset(value)?.id
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // One chip is drawn per entry in SolidFoodCatalog.amounts, in its order, and the flow row
        // wraps them onto new lines as needed.
        SolidFoodCatalog.amounts.forEach { amount ->
            FilterChip(
                selected = selectedId == amount.id,
                onClick = { onSelect(amount.id) },
                modifier = Modifier.heightIn(min = 48.dp).testTag("record-food-amount-${amount.id}"),
                label = { amountLabel(amount) },
                enabled = enabled,
            )
        }
    }
}

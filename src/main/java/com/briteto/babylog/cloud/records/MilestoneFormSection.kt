/*
 * Builds the milestone part of a record form inside a column: a button that opens the milestone
 * catalog, a title field, a category row and a closing note. Each edit turns the field snapshot
 * `fields` into a JSON object of string values and overrides the changed keys, because `+` on maps
 * lets the right-hand entries win. It then writes the result to `formJson`. The category is shown
 * as read-only text when the stored preset id resolves in the catalog. Otherwise it is offered as
 * a manual choice.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.cloud.model.GrowthMilestoneCatalog
import com.briteto.babylog.ui.CareCategory
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class MilestoneFormSection(
    private val busy: Boolean,
    private val catalogOpen: MutableState<Boolean>,
    private val formJson: MutableState<String>,
    private val fields: Map<String, String>,
    private val localError: MutableState<String?>,
    private val category: CareCategory,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Only sets `catalogOpen`; choosing from the catalog happens wherever that flag is read.
        OutlinedButton(
            onClick = { catalogOpen.value = true },
            modifier = Modifier.fillMaxWidth().testTag("record-milestone-catalog"),
            enabled = !busy,
        ) { Text("常见里程碑") }

            val title = fields.enteredValue("title")
            // Typing a title blanks `milestone_preset_id` and marks the entry custom, so any
            // earlier preset link is dropped on the first keystroke.
            GrowthField(title, { value ->
                formJson.value = JsonObject(
                    fields.mapValues { JsonPrimitive(it.value) } + mapOf(
                        "title" to JsonPrimitive(value),
                        "milestone_preset_id" to JsonPrimitive(""),
                        "milestone_is_custom" to JsonPrimitive("true"),
                    ),
                ).toString()
                // Only title edits clear `localError`; picking a category below leaves it as it
                // is.
                localError.value = null
            }, "里程碑名称（也可自定义）", "record-milestone-title", busy)

            // The category row depends on this lookup: a found preset fixes the category label,
            // and no match falls through to manual choice.
            val preset = GrowthMilestoneCatalog.find(fields.enteredValue("milestone_preset_id"))
            if (preset != null) {
                val categoryLabel = GrowthMilestoneCatalog.categoryLabel(preset.category)
                androidx.compose.material3.Text(
                    categoryLabel.orEmpty(),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The leading `""` option lets the user set the category back to none. The choice
                // goes through `recategorizeMilestoneFields`, and every value it returns is stored
                // as a JSON string.
                GrowthChoices(
                    listOf("" to "未分类") + GrowthMilestoneCatalog.categories,
                    fields.enteredValue("milestone_category"),
                    onSelect = { value ->
                        formJson.value =
                            recategorizeMilestoneFields(fields, value).mapValues { (_, fieldValue) ->
                                JsonPrimitive(fieldValue)
                            }.let(::JsonObject).toString()
                    },
                    category = category,
                    enabled = !busy,
                )
            }
            Text(
                "每个宝宝都有自己的节奏；这里记录已发生的成长与家庭纪念。",
                style = MaterialTheme.typography.bodySmall,
            )
    }
}

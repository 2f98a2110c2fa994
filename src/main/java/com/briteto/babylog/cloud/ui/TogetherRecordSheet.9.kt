package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.records.diaperOptions
import com.briteto.babylog.ui.BabyLogTheme
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

@Composable
private fun TogetherDiaperFields(
    poopOnly: Boolean,
    field: String,
    tags: JsonObject,
    onSelect: (String) -> Unit,
    onTagsChange: (JsonObject) -> Unit,
    idSuffix: String,
    busy: Boolean,
    showPoopOnlyHint: Boolean = false,
) {
    // 只记便便时仅提供便便相关的选项。
    TogetherChoiceGroup(
        choices = if (poopOnly) togetherPoopOnlyDiaperChoices else togetherAllDiaperChoices,
        selected = field,
        onSelect = onSelect,
        testTag = "together-diaper-choice$idSuffix",
        enabled = !busy,
    )
    // When the shared hint is shown, the plain filter note is left out, so at most one of the two
    // appears.
    if (showPoopOnlyHint) {
        Text(
            text = "其中一位宝宝为「只记便便」，如需为另一位记录尿尿，请切换为「分别填写」。",
            modifier = Modifier.testTag("together-poop-only-hint"),
            style = MaterialTheme.typography.bodySmall,
            color = BabyLogTheme.colors.secondaryText,
        )
    } else if (poopOnly) {
        Text(
            text = "已按「只记便便」范围过滤可选项。",
            style = MaterialTheme.typography.bodySmall,
            color = BabyLogTheme.colors.secondaryText,
        )
    }
    // 尿尿不需要填写便便明细。
    if (field == "pee") return
    // Every field value except "pee" shows these detail rows.
    diaperOptions.forEach { (key, options) ->
        Text(
            text = when (key) {
                "texture" -> "性状（选填）"
                "color" -> "颜色（选填）"
                "consistency" -> "大便量（选填）"
                else -> "内容物（可多选）"
            },
            style = MaterialTheme.typography.labelMedium,
            color = BabyLogTheme.colors.secondaryText,
        )
        // "contents" is read as an array of strings and every other key as one string. A missing
        // key, a value of the wrong shape or JsonNull all read as nothing selected.
        val selectedValues = when (key) {
            "contents" -> (tags[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet().orEmpty()
            else -> setOfNotNull((tags[key] as? JsonPrimitive)?.contentOrNull)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { (value, label) ->
                val selected = value in selectedValues
                FilterChip(
                    selected = selected,
                    onClick = {
                        val newTags = if (key == "contents") {
                            // 内容物可多选：已选则移除，未选则加入。
                            val next = if (value in selectedValues) selectedValues - value else selectedValues + value
                            // Removing the last item stores an empty array rather than dropping
                            // the key. A newly added value goes to the end of the array.
                            tags.toMutableMap().also { it[key] = JsonArray(next.map(::JsonPrimitive)) }
                        } else {
                            // 单选字段：再次点击已选项即清空。
                            val next: JsonElement = if (selected) JsonNull else JsonPrimitive(value)
                            // Clearing writes JsonNull instead of removing the key, so the key
                            // stays in the tags.
                            tags.toMutableMap().also { it[key] = next }
                        }
                        onTagsChange(JsonObject(newTags))
                    },
                    label = { Text(label) },
                    enabled = !busy,
                )
            }
        }
    }
}

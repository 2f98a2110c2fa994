/*
 * Builds the medication part of a record editor: name, amount and unit fields, each writing its
 * own state and clearing localErrorState on every edit. A record whose base carries a
 * regular_medication_id text locks the name field and shows a note under it. The unit can be typed
 * or picked from preset tiles; both paths share changeUnit, so they edit one state.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ChoiceTiles

import kotlinx.serialization.json.JsonObject

@Composable
internal fun ColumnScope.AdditionalCloudRecordEditorMedicationSection(
    nameState: MutableState<String>,
    localErrorState: MutableState<String?>,
    busy: Boolean,
    base: JsonObject,
    amountState: MutableState<String>,
    unitState: MutableState<String>,
) {
    val name = nameState.value
    val changeName = remember(nameState, localErrorState) {
        { value: String ->
            nameState.value = value
            localErrorState.value = null
        }
    }
    // The name is locked both while busy and whenever base links the record through
    // regular_medication_id.
    AdditionalTextField(
        value = name,
        onValueChange = changeName,
        label = "补剂名称",
        testTag = "record-medication-name",
        busy = busy || text(base, "regular_medication_id") != null,
    )
    if (text(base, "regular_medication_id") != null) {
        Text("这条记录已关联日常计划，名称沿用原记录。", style = MaterialTheme.typography.bodySmall)
    }
    val amount = amountState.value
    val changeAmount = remember(amountState, localErrorState) {
        { value: String ->
            amountState.value = value
            localErrorState.value = null
        }
    }
    AdditionalTextField(
        value = amount,
        onValueChange = changeAmount,
        label = "用量（选填）",
        testTag = "record-medication-amount",
        busy = busy,
        decimal = true,
    )
    val unit = unitState.value
    val changeUnit = remember(unitState, localErrorState) {
        { value: String ->
            unitState.value = value
            localErrorState.value = null
        }
    }
    AdditionalTextField(
        value = unit,
        onValueChange = changeUnit,
        label = "单位（有用量时填写）",
        testTag = "record-medication-unit",
        busy = busy,
    )
    // Each preset uses the same string as both value and label, and the tiles get the current unit
    // text as their selection.
    val presets = listOf("滴" to "滴", "mL" to "mL", "mg" to "mg", "IU" to "IU", "粒" to "粒", "包" to "包")
    ChoiceTiles(presets, unitState.value, changeUnit, CareCategory.MEDICATION, enabled = !busy)
    // Shown for every record, whether or not an amount has been entered.
    Text("按实际使用情况记录，不提供剂量建议。", style = MaterialTheme.typography.bodySmall)
}

/*
 * Renders the amount inputs of a record editor: the class draws a water field with fixed quick
 * values and a row of rough water presets, while the ColumnScope extension draws a feed field
 * whose presets can begin with the last bottle amount. Both write edits into caller-owned
 * MutableState, clear localError on each change so a validation message goes away once the user
 * edits, and disable their controls while busy is true.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.WaterAmountPreset
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.AmountField
import com.briteto.babylog.ui.CareCategory
import kotlinx.serialization.json.JsonObject
import com.briteto.babylog.cloud.model.CloudEvent
import java.time.Instant
import java.time.ZoneId

/**
 * Holds caller-owned state for a water record; base is the stored record JSON, read only for its
 * water_amount_preset_id.
 */
internal class AmountSection(
    private val amount: MutableState<String>,
    private val localError: MutableState<String?>,
    private val busy: Boolean,
    private val base: JsonObject,
    private val waterPresetSelection: MutableState<String?>,
    private val description: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val amountValue = amount.value
        val unit = CareCategory.WATER
        val options = listOf(10, 20, 30, 50, 80)
        // Each option becomes a label and value pair, so 30 yields ("30", 30) as a quick-pick
        // chip.
        val quickValues = options.map { it.toString() to it }
        AmountField(
            value = amountValue,
            onValueChange = { next ->
                amount.value = next
                localError.value = null
            },
            unit = "毫升",
            step = 5,
            category = unit,
            tag = "record-water-ml",
            baseLabel = "喝水量（毫升）",
            maxValue = 2000,
            allowDecimal = false,
            presets = quickValues,
            controlsEnabled = !busy,
        )
        // Without an explicit pick, fall back to the preset stored on the record or derived from its description.
        val resolvedPresetId = waterPresetSelection.value
            ?: WaterAmountPreset.resolve(
                presetId = text(base, "water_amount_preset_id"),
                storedValue = description.value,
            )?.id
        // Picking a choice stores it in waterPresetSelection, which then wins over the stored
        // preset on the next recomposition.
        WaterAmountChoices(
            selected = resolvedPresetId,
            onSelect = { option ->
                waterPresetSelection.value = option
                localError.value = null
            },
            enabled = !busy,
        )
        // Show the original description when it matches no known preset.
        if (waterPresetSelection.value == null
            && description.value.isNotBlank()
            && WaterAmountPreset.resolve(
                presetId = text(base, "water_amount_preset_id"),
                storedValue = description.value,
            ) == null
        ) {
            // Reached only with no explicit pick, a non-blank description and a failed resolve, so
            // the raw stored text stays visible instead of being lost.
            Text(
                text = "原记录：" + description.value,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            text = "填写水量或选择大致水量中的一项即可。",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun ColumnScope.AmountSection(
    original: CloudEvent?,
    babyId: String?,
    recent: List<CloudEvent>,
    feedType: String,
    amount: MutableState<String>,
    localError: MutableState<String?>,
    bottlePresets: List<Int>,
    busy: Boolean,
    originalStart: Instant?,
    initial: Instant,
    zone: ZoneId?,
    timestamp: MutableState<String>,
) {
    val logicalStart = originalStart ?: initial
    // Any failure, whether a null zone tripping the !! or a time that does not parse, is caught
    // and leaves liveStart null, which turns off the last-amount suggestion below.
    val liveStart = runCatching {
        parseRecordLocalTime(timestamp.value, logicalStart, zone!!)
    }.getOrNull()
    // Only suggest the previous bottle amount when creating a new record (original == null).
    val amountAnchor = if (original == null && babyId != null && liveStart != null) {
        lastBottleAmount(recent, babyId, feedType, liveStart)
    } else {
        null
    }
    AmountField(
        value = amount.value,
        onValueChange = {
            amount.value = it
            localError.value = null
        },
        unit = "毫升",
        step = 5,
        category = CareCategory.FEED,
        tag = "record-amount",
        baseLabel = "奶量（毫升）",
        maxValue = 2000,
        allowDecimal = false,
        presets = buildList {
            // The anchor goes first with its own label, and the same value is dropped from
            // bottlePresets below to avoid a duplicate chip; with anchor 90 and presets 60, 90,
            // 120 the chips are the anchor 90, then 60 and 120.
            if (amountAnchor != null) {
                add("上次 $amountAnchor" to amountAnchor)
            }
            addAll(
                bottlePresets
                    .filter { it != amountAnchor }
                    .map { "$it" to it },
            )
        },
        controlsEnabled = !busy,
    )
}

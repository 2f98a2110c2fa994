package com.briteto.babylog.cloud.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.records.WaterAmountChoices
import com.briteto.babylog.ui.AmountField
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.FormSection
import kotlinx.serialization.json.JsonObject

@Composable
private fun TogetherFeedingFields(
    spec: FeedingFormSpec,
    onSpecChange: (FeedingFormSpec) -> Unit,
    idSuffix: String,
    busy: Boolean,
) {
    TogetherChoiceGroup(
        choices = togetherFeedingMethods,
        selected = spec.method,
        onSelect = { onSpecChange(spec.copy(method = it)) },
        tag = "together-feed-choice$idSuffix",
        enabled = !busy,
    )
    // Methods not listed here show only the choice group, with no amount field.
    when (spec.method) {
        "direct" -> {
            AmountField(
                value = spec.minutes,
                onValueChange = { onSpecChange(spec.copy(minutes = it)) },
                unit = "分钟",
                step = 1,
                category = CareCategory.FEED,
                tag = "record-duration$idSuffix",
                baseLabel = "亲喂时长（分钟）",
                maxValue = 1440,
                allowDecimal = false,
                presets = togetherDurationPresets,
                controlsEnabled = !busy,
            )
        }
        "water" -> {
            AmountField(
                value = spec.amount,
                onValueChange = { onSpecChange(spec.copy(amount = it)) },
                unit = "毫升",
                step = 5,
                category = CareCategory.WATER,
                tag = "record-water-ml$idSuffix",
                baseLabel = "喝水量（毫升）",
                maxValue = 2000,
                allowDecimal = false,
                required = true,
                presets = togetherVolumePresets,
                controlsEnabled = !busy,
            )
            WaterAmountChoices(
                selected = spec.waterPreset.ifEmpty { null },
                onSelect = { onSpecChange(spec.copy(waterPreset = it)) },
                enabled = !busy,
                tagPrefix = "record-water-preset$idSuffix",
            )
        }
        "bottle", "formula" -> {
            AmountField(
                value = spec.amount,
                onValueChange = { onSpecChange(spec.copy(amount = it)) },
                unit = "毫升",
                step = 5,
                category = CareCategory.FEED,
                tag = "record-amount$idSuffix",
                baseLabel = if (spec.method == "formula") "奶量（毫升）" else "瓶喂量（毫升）",
                maxValue = 2000,
                allowDecimal = false,
                presets = togetherVolumePresets,
                controlsEnabled = !busy,
            )
        }
    }
}

@Composable
private fun TogetherDiaperSection(
    options: List<TogetherTargetOption>,
    selectedOptions: List<TogetherTargetOption>,
    dualSelected: Boolean,
    separateContent: Boolean,
    onSeparateContentChange: (Boolean) -> Unit,
    anySelectedPoopOnly: Boolean,
    mixedPoopOnly: Boolean,
    sharedDiaper: String,
    sharedTags: JsonObject,
    onSharedDiaperChange: (String) -> Unit,
    onSharedTagsChange: (JsonObject) -> Unit,
    firstDiaper: String,
    firstTags: JsonObject,
    onFirstDiaperChange: (String) -> Unit,
    onFirstTagsChange: (JsonObject) -> Unit,
    secondDiaper: String,
    secondTags: JsonObject,
    onSecondDiaperChange: (String) -> Unit,
    onSecondTagsChange: (JsonObject) -> Unit,
    busy: Boolean,
) {
    FormSection(title = "尿布详情") {
        // The same/separate toggle only matters when both babies are selected.
        if (dualSelected) {
            TogetherSegmentedToggle(
                sameLabel = "内容相同",
                sameTag = "together-content-same",
                separateLabel = "分别填写",
                separateTag = "together-content-separate",
                separate = separateContent,
                enabled = !busy,
                onSeparateChange = onSeparateContentChange,
            )
        }
        // Each baby gets its own fields, and the baby id in the suffix keeps the two sets of tags
        // distinct.
        if (dualSelected && separateContent) {
            TogetherBabySubheader(options[0].baby.name)
            TogetherDiaperFields(
                poopOnly = options[0].state.diaperScope == "poop_only",
                diaper = firstDiaper,
                tags = firstTags,
                onDiaperChange = onFirstDiaperChange,
                onTagsChange = onFirstTagsChange,
                idSuffix = "-${options[0].baby.id}",
                busy = busy,
            )
            HorizontalDivider(thickness = 0.75.dp, color = BabyLogTheme.colors.hairline)
            TogetherBabySubheader(options[1].baby.name)
            TogetherDiaperFields(
                poopOnly = options[1].state.diaperScope == "poop_only",
                diaper = secondDiaper,
                tags = secondTags,
                onDiaperChange = onSecondDiaperChange,
                onTagsChange = onSecondTagsChange,
                idSuffix = "-${options[1].baby.id}",
                busy = busy,
            )
        } else {
            // This is null when no baby or both babies are selected. With none selected, edits go
            // to the first baby's slot and the poop-only flag is false.
            val selectedTarget = selectedOptions.singleOrNull()
            // Only a single selected baby can be the second target.
            val secondTarget = !dualSelected && selectedTarget?.baby?.id == options[1].baby.id
            // This branch only runs with both babies selected while content is shared, or with at
            // most one selected. A lone baby in separate mode edits its own slot, so switching
            // back to both keeps each baby's separate values.
            val diaper = if (dualSelected || !separateContent) {
                sharedDiaper
            } else if (secondTarget) {
                secondDiaper
            } else {
                firstDiaper
            }
            val tags = if (dualSelected || !separateContent) {
                sharedTags
            } else if (secondTarget) {
                secondTags
            } else {
                firstTags
            }
            val onDiaperChange: (String) -> Unit = { value ->
                if (dualSelected || !separateContent) {
                    onSharedDiaperChange(value)
                } else if (secondTarget) {
                    onSecondDiaperChange(value)
                } else {
                    onFirstDiaperChange(value)
                }
            }
            val onTagsChange: (JsonObject) -> Unit = { value ->
                if (dualSelected || !separateContent) {
                    onSharedTagsChange(value)
                } else if (secondTarget) {
                    onSecondTagsChange(value)
                } else {
                    onFirstTagsChange(value)
                }
            }
            // Only one field set is shown here, so no per-baby suffix is needed to keep test tags
            // unique.
            TogetherDiaperFields(
                poopOnly = if (dualSelected) anySelectedPoopOnly else selectedTarget?.state?.diaperScope == "poop_only",
                diaper = diaper,
                tags = tags,
                onDiaperChange = onDiaperChange,
                onTagsChange = onTagsChange,
                idSuffix = "",
                busy = busy,
                mixedPoopOnly = dualSelected && mixedPoopOnly,
            )
        }
    }
}

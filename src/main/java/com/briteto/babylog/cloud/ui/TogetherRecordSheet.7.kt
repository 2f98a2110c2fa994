package com.briteto.babylog.cloud.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.FormSection
import com.briteto.babylog.ui.RecordTimeRow
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Times are edited to the minute, so seconds are not shown.
 */
private val togetherEditTime = DateTimeFormatter.ofPattern("HH:mm")

@Composable
private fun TogetherTimeSection(
    options: List<TogetherTargetOption>,
    selectedOptions: List<TogetherTargetOption>,
    dualSelected: Boolean,
    separateTime: Boolean,
    onSeparateTimeChange: (Boolean) -> Unit,
    sharedTime: String,
    onSharedTimeChange: (String) -> Unit,
    firstTime: String,
    onFirstTimeChange: (String) -> Unit,
    secondTime: String,
    onSecondTimeChange: (String) -> Unit,
    zone: ZoneId,
    busy: Boolean,
) {
    FormSection(title = "发生时间") {
        if (dualSelected) {
            // The toggle appears only with both babies selected. separateTime keeps its value
            // while hidden.
            TogetherSegmentedToggle(
                firstLabel = "相同时间",
                firstTag = "together-time-same",
                secondLabel = "分别设置",
                secondTag = "together-time-separate",
                selected = separateTime,
                enabled = !busy,
                onSelectedChange = onSeparateTimeChange,
            )
        }
        // Reads options[0] and options[1] by position, so options must hold at least two entries.
        // The else branch also reads options[1] whenever dualSelected is false.
        if (dualSelected && separateTime) {
            TogetherBabySubheader(options[0].baby.name)
            // Each per-baby row gets a test tag suffixed with that baby's id, so the two rows stay
            // distinguishable.
            RecordTimeRow(
                label = "时间",
                value = firstTime,
                onValueChange = onFirstTimeChange,
                format = togetherEditTime,
                testTag = "record-start-${options[0].baby.id}",
                enabled = !busy,
                zone = zone,
            )
            HorizontalDivider(thickness = 0.75.dp, color = BabyLogTheme.colors.hairline)
            TogetherBabySubheader(options[1].baby.name)
            RecordTimeRow(
                label = "时间",
                value = secondTime,
                onValueChange = onSecondTimeChange,
                format = togetherEditTime,
                testTag = "record-start-${options[1].baby.id}",
                enabled = !busy,
                zone = zone,
            )
        } else {
            // A lone selection of the second baby edits that baby's own separate value.
            val singleSecond = !dualSelected &&
                selectedOptions.singleOrNull()?.baby?.id == options[1].baby.id
            // The separate flag can stay on after one baby is deselected, so a lone selection then
            // shows that baby's own value rather than the shared one. Example: separate on, only
            // the second baby selected, shows secondTime.
            val displayed =
                if (dualSelected || !separateTime) sharedTime
                else if (singleSecond) secondTime else firstTime
            // Writes go to the same slot that is displayed, so an edit never lands in a hidden
            // value.
            val updateDisplayed: (String) -> Unit = { value: String ->
                if (dualSelected || !separateTime) onSharedTimeChange(value)
                else if (singleSecond) onSecondTimeChange(value)
                else onFirstTimeChange(value)
            }
            // The single row keeps the plain tag whichever value it edits.
            RecordTimeRow(
                label = "时间",
                value = displayed,
                onValueChange = updateDisplayed,
                format = togetherEditTime,
                testTag = "record-start",
                enabled = !busy,
                zone = zone,
            )
        }
    }
}

@Composable
private fun TogetherFeedingSection(
    options: List<TogetherTargetOption>,
    selectedOptions: List<TogetherTargetOption>,
    dualSelected: Boolean,
    separateContent: Boolean,
    onSeparateContentChange: (Boolean) -> Unit,
    sharedSpec: FeedingFormSpec,
    onSharedChange: (FeedingFormSpec) -> Unit,
    firstSpec: FeedingFormSpec,
    onFirstChange: (FeedingFormSpec) -> Unit,
    secondSpec: FeedingFormSpec,
    onSecondChange: (FeedingFormSpec) -> Unit,
    busy: Boolean,
) {
    FormSection(title = "喂奶详情") {
        if (dualSelected) {
            TogetherSegmentedToggle(
                firstLabel = "内容相同",
                firstTag = "together-content-same",
                secondLabel = "分别填写",
                secondTag = "together-content-separate",
                selected = separateContent,
                enabled = !busy,
                onSelectedChange = onSeparateContentChange,
            )
        }
        if (dualSelected && separateContent) {
            TogetherBabySubheader(options[0].baby.name)
            // The baby-id suffix keeps each baby's field tags distinct.
            TogetherFeedingFields(firstSpec, onFirstChange, "-${options[0].baby.id}", busy)
            HorizontalDivider(thickness = 0.75.dp, color = BabyLogTheme.colors.hairline)
            TogetherBabySubheader(options[1].baby.name)
            TogetherFeedingFields(secondSpec, onSecondChange, "-${options[1].baby.id}", busy)
        } else {
            // A lone selection of the second baby edits that baby's own separate spec.
            val singleSecond = !dualSelected &&
                selectedOptions.singleOrNull()?.baby?.id == options[1].baby.id
            val displayed =
                if (dualSelected || !separateContent) sharedSpec
                else if (singleSecond) secondSpec else firstSpec
            val updateDisplayed: (FeedingFormSpec) -> Unit = { spec: FeedingFormSpec ->
                if (dualSelected || !separateContent) onSharedChange(spec)
                else if (singleSecond) onSecondChange(spec)
                else onFirstChange(spec)
            }
            // An empty suffix keeps the single form's field tags unsuffixed.
            TogetherFeedingFields(displayed, updateDisplayed, "", busy)
        }
    }
}

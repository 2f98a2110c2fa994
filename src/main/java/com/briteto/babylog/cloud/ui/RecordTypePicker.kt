/*
 * Shows a full-height modal bottom sheet that lists manual record types under three headed groups
 * and reports the picked type through onSelect. A fixed table of choices is filtered per group: a
 * choice shows only if its kind is in that group and HomeTrackingPolicy.scope of the kind is in
 * trackingTypes. Choices are then ordered by the group's own list. Dismissing the sheet calls
 * onDismiss.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CareIconBadge

/**
 * Each entry holds a kind key, a display label, an icon category and a test-tag suffix. What shows
 * and in what order comes from the group lists below, so an entry whose kind is in no group, such
 * as feeding or diaper, never appears here.
 */
private val manualRecordChoices = listOf(
    ManualRecordChoice("feeding", "喂奶", CareCategory.FEED, "FEED"),
    ManualRecordChoice("water", "喝水", CareCategory.WATER, "WATER"),
    ManualRecordChoice("solid", "辅食 / 餐食", CareCategory.SOLID_FOOD, "SOLID"),
    ManualRecordChoice("sleep", "睡眠", CareCategory.SLEEP, "SLEEP"),
    ManualRecordChoice("diaper", "换尿布", CareCategory.DIAPER, "DIAPER"),
    ManualRecordChoice("medication", "补剂 & 药品", CareCategory.MEDICATION, "MEDICATION"),
    ManualRecordChoice("temperature", "体温", CareCategory.TEMPERATURE, "TEMPERATURE"),
    ManualRecordChoice("symptom", "症状观察", CareCategory.SYMPTOM, "SYMPTOM"),
    ManualRecordChoice("jaundice", "黄疸", CareCategory.SYMPTOM, "JAUNDICE"),
    ManualRecordChoice("measurement", "身高、体重与头围", CareCategory.GROWTH, "MEASUREMENT"),
    ManualRecordChoice("vaccine", "疫苗接种", CareCategory.VACCINE, "VACCINE"),
    ManualRecordChoice("milestone", "里程碑", CareCategory.MILESTONE, "MILESTONE"),
    ManualRecordChoice("custom", "自定义记录", CareCategory.OTHER, "CUSTOM")
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordTypePicker(
    enabled: Boolean,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    trackingTypes: Set<String> = HomeTrackingPolicy.defaults,
    includeSolidFood: Boolean = false
) {
    // skipPartiallyExpanded = true opens the sheet straight to its expanded state, with no
    // half-height step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        // Height is capped at 85% of the available space, and the list scrolls beyond that.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(.85f)
                .testTag("other-record-types"),
            contentPadding = PaddingValues(horizontal = BabyLogSpacing.page, vertical = 12.dp)
        ) {
            item { }
            // The groups are rebuilt on each composition, and solid joins the daily group only
            // when includeSolidFood is true. For example, with false that group lists only sleep
            // then water.
            val groups = listOf(
                "日常" to listOf("sleep", "water") + if (includeSolidFood) listOf("solid") else emptyList(),
                "健康记录" to listOf("medication", "temperature", "symptom", "jaundice", "vaccine"),
                "日常与成长" to listOf("measurement", "milestone", "custom")
            )
            // Each group emits its header item before its rows. The header still shows even when
            // the filter below leaves that group with no rows.
            groups.forEach { (title, kinds) ->
                item(key = "group-$title") {
                    Text(
                        title,
                        color = BabyLogTheme.colors.secondaryText,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(vertical = 12.dp)
                    )
                }
                // Jaundice is looked up through the symptom scope, so it appears only when
                // symptom's scope is tracked. sortedBy indexOf keeps the group's listed order, for
                // example medication, temperature, symptom, jaundice, vaccine. Each kind sits in
                // only one group, so the item keys stay unique and never clash with the "group-"
                // header keys.
                items(
                    manualRecordChoices
                        // Jaundice is tracked under the symptom scope.
                        .filter { it.kind in kinds && (HomeTrackingPolicy.scope(if (it.kind == "jaundice") "symptom" else it.kind)) in trackingTypes }
                        .sortedBy { kinds.indexOf(it.kind) },
                    key = { it.kind }
                ) { choice ->
                    Row(Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(enabled) { onSelect(choice.kind) }.padding(vertical = 8.dp).testTag("cloud-other-add-${choice.tag}"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        CareIconBadge(choice.category, size = 40.dp)
                        // weight(1f) takes the width left over by the badge and the chevron, which
                        // pushes the chevron to the row's end.
                        Column(Modifier.weight(1f)) {
                            // The measurement entry shows a shorter title here instead of its
                            // table label, while every other kind uses its label.
                            Text(
                                when (choice.kind) {
                                    "measurement" -> "身体测量"
                                    else -> choice.label
                                },
                                style = MaterialTheme.typography.bodyLarge
                            )
                            // Each kind gets a fixed subtitle. Custom, and any kind not matched
                            // here, falls to the else text.
                            Text(
                                when (choice.kind) {
                                    "measurement" -> "记录身高、体重和头围"
                                    "sleep" -> "记录入睡和醒来时间"
                                    "solid" -> "按已确认的情况记录食材与食量"
                                    "water" -> "记下饮水量或大致水量"
                                    "vaccine" -> "记录实际接种信息"
                                    "temperature" -> "记录实测体温和测量方式"
                                    "symptom" -> "记下观察到的症状"
                                    "jaundice" -> "记录黄疸观察或实测胆红素"
                                    "milestone" -> "留住成长中的重要时刻"
                                    "medication" -> "记录已经确认的用量"
                                    else -> "记下其他日常事情"
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = BabyLogTheme.colors.secondaryText
                            )
                        }
                        // A trailing chevron, colored as secondary text, marks the row as
                        // tappable.
                        Text("›", color = BabyLogTheme.colors.secondaryText)
                    }
                }
            }
        }
    }
}

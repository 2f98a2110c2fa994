/*
 * Renders the preterm part of a baby growth profile form as stateless Compose content: every value
 * comes in from the caller and every edit goes back out through a callback, so the caller owns the
 * draft state. A preterm switch gates everything below it. When preterm is on, it is followed by a
 * correction switch, a summary of the saved birth facts and a three-way source selector. The
 * selected source decides whether weeks-and-days fields, a due-date field or a note about keeping
 * the saved data is shown, and each control is disabled while busy.
 */
package com.briteto.babylog.cloud.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import com.briteto.babylog.ui.CapsuleSelector
import com.briteto.babylog.ui.ParentDateText
import java.time.ZoneId

@Composable
fun ColumnScope.BabyGrowthProfileFieldsContent(
    preterm: Boolean,
    original: BabyGrowthDetailsDraft,
    onSource: (String) -> Unit,
    busy: Boolean,
    source: String,
    weeks: String,
    onWeeks: (String) -> Unit,
    days: String,
    onDays: (String) -> Unit,
    due: String,
    onDue: (String) -> Unit,
    zone: ZoneId,
    onPreterm: (Boolean) -> Unit,
    correction: Boolean,
    onCorrection: (Boolean) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("早产宝宝", Modifier.weight(1f))
        Switch(preterm, onPreterm, Modifier.testTag("baby-growth-preterm"), enabled = !busy)
    }
    // With preterm off the rest is skipped by returning early, and the removal warning appears
    // only when the saved draft was preterm.
    if (!preterm) {
        if (original.isPreterm) {
            Text("保存后将移除出生孕周、预产期和校正设置；已有成长记录会保留。", style = MaterialTheme.typography.bodySmall)
        }
        return
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("使用校正月龄", Modifier.weight(1f))
        Switch(correction, onCorrection, Modifier.testTag("baby-growth-correction"), enabled = !busy)
    }

    // The summary is built from the saved draft, not the edited fields: weeks 34 with days null
    // gives "出生孕周：34周（天数未记录）", and days 3 with weeks null gives only the second entry.
    val currentFacts = listOfNotNull(
        original.gestationalAgeWeeks?.let { weeks ->
            "出生孕周：${weeks}周${original.gestationalAgeDays?.let { "${it}天" } ?: "（天数未记录）"}"
        },
        original.gestationalAgeDays?.takeIf { original.gestationalAgeWeeks == null }?.let { "孕周未记录，天数：$it" },
        original.dueDate?.let { "预产期：${ParentDateText.fullDate(it)}" }
    )
    // An empty summary falls back to a review prompt when the stored due date is unreadable,
    // otherwise to a not-recorded message.
    Text(
        when {
            currentFacts.isNotEmpty() -> currentFacts.joinToString("；")
            original.hasUnreadableDueDate -> "出生资料待核对。"
            else -> "尚未记录出生孕周或预产期。"
        },
        style = MaterialTheme.typography.bodySmall
    )
    // This note is shown in addition to the summary whenever the stored due date is unreadable,
    // even when other facts were listed.
    if (original.hasUnreadableDueDate) {
        Text(
            "已记录的预产期资料暂无法读取；沿用时会保留原资料，也可以核对后重新填写。",
            style = MaterialTheme.typography.bodySmall
        )
    }

    val gestationLabel = "出生孕周"
    val dueLabel = "选择预产期"
    // Pairs each source key with its label; the key is what onSource receives and what source is
    // compared against below.
    val sourceOptions = listOf("preserve" to "沿用资料", "gestation" to "填写孕周", "due" to "填写预产期")
    // indexOfFirst yields -1 for an unrecognised source, which coerceAtLeast(0) turns into the
    // first option, matching the else branch below.
    CapsuleSelector(
        options = sourceOptions.map { it.second },
        selectedIndex = sourceOptions.indexOfFirst { it.first == source }.coerceAtLeast(0),
        onSelect = { onSource(sourceOptions[it].first) },
        enabled = !busy
    )
    // Weeks and days go back as raw strings, and the 22–36 week and 0–6 day ranges appear only in
    // the helper text.
    if (source == "gestation") {
        OutlinedTextField(
            value = weeks,
            onValueChange = onWeeks,
            label = { Text(text = gestationLabel) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            enabled = !busy,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("baby-growth-weeks")
        )
        OutlinedTextField(
            value = days,
            onValueChange = onDays,
            label = { Text(text = "另外天数") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            enabled = !busy,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("baby-growth-days")
        )
        Text(
            "按出生资料填写22至36周、另外0至6天。保存后采用这项资料，替换已记录的预产期来源。",
            style = MaterialTheme.typography.bodySmall
        )
    } else if (source == "due") {
        // The due date shares BirthdayField, passing the caller's zone and required = false.
        BirthdayField(
            value = due,
            onValueChange = onDue,
            busy = busy,
            zone = zone,
            label = "预产期（年-月-日）",
            picker = dueLabel,
            required = false
        )
        Text(
            "按出生资料填写生日之后22至126天内的预产期。保存后采用这项资料，替换已记录的孕周来源。",
            style = MaterialTheme.typography.bodySmall
        )
    } else {
        // This branch is reached for "preserve" and for any unrecognised source key.
        Text(
            "沿用时会保留原资料及未记录的天数；缺少资料时不会推测校正月龄。",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

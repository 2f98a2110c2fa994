/*
 * Renders the effective-date controls for a supplement record: a whole-day switch, a date button,
 * and a time button that appears only while the switch is off. Every control writes straight into
 * MutableState values that the caller owns, and all of them are disabled while busy.
 */
package com.briteto.babylog.cloud.supplements

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.briteto.babylog.ui.ParentDateText
import java.time.LocalDate
import java.time.LocalTime

@Composable
internal fun ColumnScope.EffectiveDateSection(
    context: Context,
    effectiveDate: MutableState<String>,
    busy: Boolean,
    effectiveTime: MutableState<String>,
    dateOnly: MutableState<Boolean>,
) {
    // Weight 1f gives the label the leftover width, so the switch sits at the row's end.
    Row(verticalAlignment = Alignment.Top) {
        Text("按整天记录", modifier = Modifier.weight(1f))
        Switch(
            checked = dateOnly.value,
            onCheckedChange = { dateOnly.value = it },
            enabled = !busy,
        )
    }
    OutlinedButton(
        onClick = {
            pickDate(context, effectiveDate.value) { effectiveDate.value = it }
        },
        enabled = !busy,
    ) {
        // effectiveDate must hold an ISO-8601 date string, because LocalDate.parse throws on any
        // other format and would crash this composition.
        Text("生效日期 ${ParentDateText.fullDate(LocalDate.parse(effectiveDate.value))}")
    }
    // The time of day only matters when the record is not kept for the whole day
    if (!dateOnly.value) {
        OutlinedButton(
            onClick = {
                pickTime(context, effectiveTime.value) { effectiveTime.value = it }
            },
            enabled = !busy,
        ) {
            // The same rule applies here: a value such as 08:30 parses, and any other format
            // throws during composition.
            Text("生效时间 ${ParentDateText.time(LocalTime.parse(effectiveTime.value))}")
        }
    }
    Text(
        text = "按当前设备时区显示，已保存的记录不会改变。请只填写能够确认的生效时间。",
        style = MaterialTheme.typography.bodySmall,
    )
}

/*
 * Lays out the vaccine plan editor form as five sections: plan type, vaccine details, dates, notes
 * and reminder. The caller owns every editable value as MutableState, so each sub-composable
 * writes edits straight back into shared state, and most of them also receive localError. Only the
 * exact type value "appointment" selects the appointment wording, and any other value gets the
 * window wording. The busy flag is passed on to the sub-sections and disables the switch and
 * permission button here.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.FormSection

@Composable
internal fun ColumnScope.VaccinePlanEditorContent(
    type: MutableState<String>,
    reminderEnabled: MutableState<Boolean>,
    localError: MutableState<String?>,
    busy: Boolean,
    catalogOpen: MutableState<Boolean>,
    name: MutableState<String>,
    catalog: MutableState<String>,
    dose: MutableState<String>,
    date: MutableState<String>,
    end: MutableState<String>,
    endEnabled: MutableState<Boolean>,
    notes: MutableState<String>,
    permissionGranted: Boolean,
    onRequestNotificationPermission: () -> Unit,
) {
    FormSection(title = "安排类型") { VaccinePlanTypeChoices(this, type, reminderEnabled, localError, busy) }
    FormSection(title = "疫苗信息") { VaccinePlanVaccineFields(busy, catalogOpen, name, catalog, localError, dose).run { invoke() } }
    // With type "appointment" the title reads as an appointment date; with any other type,
    // including an empty string, it reads as a window start date.
    FormSection(title = if (type.value == "appointment") "预约日期" else "窗口开始日期") {
        VaccinePlanDateFields(date, localError, busy, end, type, endEnabled).run { invoke() }
    }
    FormSection(title = "备注") { VaccinePlanNotesField(notes, localError, busy).run { invoke() } }
    FormSection(title = "提醒") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = if (type.value == "appointment") "预约接种提醒" else "接种窗口提醒",
                modifier = Modifier.weight(1f).padding(vertical = 12.dp),
            )
            // Toggling only updates reminderEnabled; notification permission is not checked here,
            // so the switch can stay on without permission.
            Switch(
                checked = reminderEnabled.value,
                onCheckedChange = { reminderEnabled.value = it },
                modifier = Modifier.testTag("vaccine-plan-reminder-enabled"),
                enabled = !busy,
            )
        }
        // This helper text describes when the reminder fires for each type; this block does not
        // schedule anything itself.
        Text(
            if (type.value == "appointment") "预约当天上午9:00提醒。" else "记录窗口结束日期后，在结束前7天上午9:00提醒；窗口默认不开启提醒。",
            style = MaterialTheme.typography.bodySmall,
        )
        // The permission button appears only in one case: reminder on and permission missing. For
        // example, turning the switch on without permission shows it, and granting permission
        // hides it again.
        if (reminderEnabled.value && !permissionGranted) {
            TextButton(
                onClick = onRequestNotificationPermission,
                enabled = !busy,
                content = { Text("允许通知") },
            )
        }
        Text(
            "提醒仅在本机生效，通知不显示宝宝或疫苗名称。",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/*
 * Renders a vaccine plan's date inputs in a column and writes each edit straight into MutableState
 * holders owned by the caller, while busy is a plain value fixed when the instance is built. The
 * main date field is always shown. When type is "window", a switch decides whether a second field
 * for the window's end date appears. Every edit, including flipping the switch, sets localError to
 * null so an earlier validation message is not left showing.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class VaccinePlanDateFields(
    private val date: MutableState<String>,
    private val localError: MutableState<String?>,
    private val busy: Boolean,
    private val end: MutableState<String>,
    private val type: MutableState<String>,
    private val endEnabled: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        PlanDateField(
            value = date.value,
            testTag = "vaccine-plan-date",
            busy = busy,
            onChange = {
                date.value = it
                localError.value = null
            },
        )
        // The end-date controls appear only for the "window" type; for any other type, end and
        // endEnabled keep whatever values they already had, because nothing here resets them.
        if (type.value == "window") {
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = "记录窗口结束日期",
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 12.dp),
                )
                // The switch uses !busy directly, while the date fields receive busy and handle it
                // inside PlanDateField.
                Switch(
                    checked = endEnabled.value,
                    onCheckedChange = {
                        endEnabled.value = it
                        localError.value = null
                    },
                    enabled = !busy,
                    modifier = Modifier.testTag("vaccine-plan-window-end-enabled"),
                )
            }
            // Turning the switch off only hides this field; end.value is kept, so turning it back
            // on shows the earlier date again.
            if (endEnabled.value) {
                PlanDateField(
                    value = end.value,
                    testTag = "vaccine-plan-window-end",
                    busy = busy,
                    onChange = {
                        end.value = it
                        localError.value = null
                    },
                )
            }
        }
        // This hint appears below the fields for every plan type, not only for "window".
        Text(
            text = "填写门诊确认的预约或窗口；不自动推算接种日期。",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/*
 * Draws the date part of a record form. For any type other than measurement, a switch writes the
 * date_known flag into the form JSON. The known flag passed in then chooses between a date input
 * and a note that the record has no date. Every edit clears the local error so old validation text
 * goes away. The switch shows the known parameter rather than reading fields, so its position
 * follows whatever the caller passes back in.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.DateKnownSection(
    type: String,
    known: Boolean,
    date: MutableState<String>,
    localError: MutableState<String?>,
    busy: Boolean,
    formJson: MutableState<String>,
    fields: Map<String, String>,
) {
    // Measurement records get no toggle, but known still decides below whether the date input
    // appears.
    if (type != "measurement") {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(
                text = if (type == "vaccine") "接种日期已记录" else "达成日期已记录",
                modifier = Modifier.weight(1f).padding(vertical = 12.dp),
            )
            // The new value is stored as the string "true" or "false" through fields.change.
            Switch(
                checked = known,
                onCheckedChange = {
                    fields.change(formJson, "date_known", it.toString())
                    localError.value = null
                },
                modifier = Modifier.testTag("record-date-known"),
                enabled = !busy,
            )
        }
    }
    if (known) {
        // Typing a date updates the date state directly rather than the form JSON.
        GrowthDateField(date.value, { date.value = it; localError.value = null }, busy)
    } else {
        // Only vaccine gets the 接种 wording, so any other type, measurement included, shows the 达成
        // wording here.
        Text(
            "仅记录已${if (type == "vaccine") "接种" else "达成"}；日期未记录，不会显示在日常时间轴中。",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/*
 * Shows the reminder time formatted by ParentDateText.time; the state must hold an ISO time such
 * as 08:30, or parsing throws.
 */
package com.briteto.babylog.cloud.supplements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.ui.ParentDateText
import java.time.LocalTime

@Composable
internal fun RowScope.ReminderTimeLabel(reminderTime: MutableState<String>) {
    Text(
        "提醒时间：${ParentDateText.time(
            LocalTime.parse(reminderTime.value),
        )}",
    )
}

/*
 * Renders the reminder controls for a supplement record: a switch toggles reminderEnabled, and
 * only while it is on does a time button appear, plus a permission button if notifications are not
 * yet allowed. Both MutableState values belong to the caller and are written in place. Every
 * control is disabled while busy, and the permission request itself is passed to
 * onRequestReminderPermission.
 */
package com.briteto.babylog.cloud.supplements

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun ColumnScope.ReminderSection(
    busy: Boolean,
    context: Context,
    reminderTime: MutableState<String>,
    reminderPermissionGranted: Boolean,
    onRequestReminderPermission: () -> Unit,
    reminderEnabled: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.Top) {
        Text("提醒我确认是否已记录", modifier = Modifier.weight(1f))
        Switch(
            checked = reminderEnabled.value,
            onCheckedChange = { reminderEnabled.value = it },
            enabled = !busy,
        )
    }
    if (reminderEnabled.value) {
        // The test tag gives UI tests a stable handle on this button.
        OutlinedButton(
            onClick = {
                pickTime(context, reminderTime.value) { reminderTime.value = it }
            },
            enabled = !busy,
            modifier = Modifier.testTag("supplement-reminder-time"),
        ) {
            // ReminderTimeLabel is a RowScope extension, so it can only be called inside the
            // button's content row.
            ReminderTimeLabel(reminderTime)
        }
        // Offer the permission request only while notifications are not allowed yet
        if (!reminderPermissionGranted) {
            TextButton(
                onClick = onRequestReminderPermission,
                enabled = !busy,
            ) { Text("允许通知并提醒") }
        }
    }

    Text(
        text = "提醒用于核对记录，不代表用药建议。",
        style = MaterialTheme.typography.bodySmall,
    )
}

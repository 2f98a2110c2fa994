/*
 * Shows a cancel label inside a row, with the reminder kind's title placed between fixed text.
 */
package com.briteto.babylog.reminders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RemindersPanelCancelText(
    private val kind: ReminderKind,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("取消${kind.title}提醒")
    }
}

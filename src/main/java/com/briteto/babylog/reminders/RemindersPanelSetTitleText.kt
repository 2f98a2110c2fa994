/*
 * Shows a row title for setting up or changing a reminder of one kind.
 */
package com.briteto.babylog.reminders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RemindersPanelSetTitleText(
    private val item: ReminderItem?,
    private val kind: ReminderKind,
) {
    @Composable
    operator fun RowScope.invoke() {
        // A null item means no reminder exists yet, so the set wording is used; otherwise the
        // change wording is used.
        val prefix = if (item == null) "设置" else "更改"
        Text("$prefix${kind.title}提醒")
    }
}

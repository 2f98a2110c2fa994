/*
 * Composable settings row that calls onActivity when tapped and is inactive while the shared busy
 * flag is true.
 */
package com.briteto.babylog.cloud.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.briteto.babylog.ui.SettingsRow

@Composable
internal fun ColumnScope.FamilyActivityEntry(onActivity: () -> Unit, busy: MutableState<Boolean>) {
    SettingsRow(
        "家庭活动记录",
        Modifier.testTag("family-activity-entry"),
        onClick = onActivity,
        active = !busy.value
    )
}

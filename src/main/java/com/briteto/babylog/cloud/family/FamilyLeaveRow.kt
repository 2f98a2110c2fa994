/*
 * Shows an alert-styled settings row that is disabled while busy is true and, when clicked, only
 * sets the shared confirmLeave flag to true.
 */
package com.briteto.babylog.cloud.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.briteto.babylog.ui.SettingsRow

@Composable
internal fun ColumnScope.FamilyLeaveRow(
    confirmLeave: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // The click does not leave the family itself; it only sets confirmLeave, so whatever reads
    // that flag decides what happens next.
    SettingsRow(
        "退出这个家庭",
        onClick = { confirmLeave.value = true },
        alert = true,
        active = !busy.value,
    )
}

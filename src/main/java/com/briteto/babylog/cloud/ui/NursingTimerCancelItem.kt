/*
 * Adds a Cancel entry to the nursing timer's dropdown menu. A click first closes the menu and then
 * sets the confirmation flag, so the actual cancel waits for whatever observes that flag. The
 * click lambda is remembered, so each recomposition reuses the same instance.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Menu entry that closes the menu and asks for confirmation before cancelling the timer. */
@Composable
internal fun ColumnScope.NursingTimerCancelItem(
    menu: MutableState<Boolean>,
    confirmCancel: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("Cancel") },
        onClick = remember {
            {
                menu.value = false
                confirmCancel.value = true
            }
        },
        modifier = Modifier.testTag("nursing-cancel"),
    )
}

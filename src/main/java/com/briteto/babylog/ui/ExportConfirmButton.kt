/*
 * Confirm button that clears exportWarning and then runs the export callback.
 */
package com.briteto.babylog.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

private class ExportConfirmButton(
    private val exportWarning: MutableState<Boolean>,
    private val onExport: () -> Unit
) {
    /**
     * The flag is already false when onExport runs, even if the callback throws; the test tag lets
     * UI tests find the button.
     */
    @Composable
    operator fun invoke() = TextButton(
        onClick = {
            exportWarning.value = false
            onExport()
        },
        modifier = Modifier.testTag("confirm-local-export")
    ) { Text("仍然导出") }
}

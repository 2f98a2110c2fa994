/*
 * Shows an add-measurement button that calls onAdd and carries a test tag, and emits nothing when
 * canWrite is false.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class GrowthCurveAddButtonContent(private val canWrite: Boolean, private val onAdd: () -> Unit) {
    @Composable
    operator fun invoke() {
        if (canWrite) TextButton(onClick = onAdd, modifier = Modifier.testTag("growth-add-measurement")) { Text("添加测量") }
    }
}

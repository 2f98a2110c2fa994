/*
 * Returns a RowScope composable that shows a fixed label and the time string, recomposing whenever
 * the state's value changes.
 */
package com.briteto.babylog.reminders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun timeLabel(
    timeState: MutableState<String>,
): @Composable RowScope.() -> Unit = {
    Text("时间：${timeState.value}")
}

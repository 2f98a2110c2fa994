/*
 * Draws a save button. On click, it reads the date and time text and turns it into an instant in
 * the device's time zone. It then launches scheduling in the given scope, which clears the editing
 * state afterwards.
 */
package com.briteto.babylog.reminders

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemindersPanelSaveButton(
    private val dateState: MutableState<String>,
    private val timeState: MutableState<String>,
    private val scope: CoroutineScope,
    private val coordinator: ReminderCoordinator,
    private val kind: ReminderKind,
    private val editingState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                val at = LocalDate.parse(dateState.value)
                    .atTime(LocalTime.parse(timeState.value))
                    .atZone(ZoneId.systemDefault()).toInstant()
                scope.launch { scheduleReminder(coordinator, kind, at, editingState) }
            },
        ) { Text("保存") }
    }
}

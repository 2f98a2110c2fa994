/*
 * Schedules the reminder, then clears the editing state; if scheduling throws, the state is left
 * unchanged.
 */
package com.briteto.babylog.reminders

import androidx.compose.runtime.MutableState
import java.time.Instant

internal suspend fun scheduleReminder(
    coordinator: ReminderCoordinator,
    kind: ReminderKind,
    at: Instant,
    editingState: MutableState<String?>,
) {
    coordinator.schedule(kind, at)
    editingState.value = null
}

/*
 * Cancels every reminder of one kind by passing the kind to the coordinator.
 */
package com.briteto.babylog.reminders

internal suspend fun cancelReminderKind(coordinator: ReminderCoordinator, kind: ReminderKind) {
    coordinator.cancel(kind)
}

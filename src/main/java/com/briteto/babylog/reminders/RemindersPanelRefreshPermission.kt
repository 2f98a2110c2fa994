/*
 * Passes a permission refresh to the coordinator and suspends until it finishes.
 */
package com.briteto.babylog.reminders

private suspend fun refreshReminderPermission(coordinator: ReminderCoordinator) {
    coordinator.refreshPermission()
}

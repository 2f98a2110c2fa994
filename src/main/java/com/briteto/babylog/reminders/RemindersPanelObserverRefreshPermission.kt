/*
 * Passes a permission refresh to the coordinator and suspends until it returns.
 */
package com.briteto.babylog.reminders

internal suspend fun refreshReminderPermissionOnObserve(coordinator: ReminderCoordinator) {
    coordinator.refreshPermission()
}

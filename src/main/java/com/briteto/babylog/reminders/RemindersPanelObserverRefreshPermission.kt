package com.briteto.babylog.reminders

/**
 * Identical to refreshReminderPermission; both only delegate to coordinator.refreshPermission().
 */
private suspend fun refreshReminderPermissionOnObserve(coordinator: ReminderCoordinator) {
    coordinator.refreshPermission()
}

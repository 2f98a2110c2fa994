/*
 * Cancels the vaccine reminder that belongs to the given item's resource id.
 */
package com.briteto.babylog.reminders

internal suspend fun cancelVaccineReminder(
    coordinator: ReminderCoordinator,
    item: ReminderItem,
) {
    coordinator.cancel(ReminderKind.VACCINE, item.resourceId)
}

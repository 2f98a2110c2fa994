/*
 * Cancels the supplement reminder that belongs to the given item's resource id.
 */
package com.briteto.babylog.reminders

internal suspend fun cancelSupplementReminder(
    coordinator: ReminderCoordinator,
    item: ReminderItem,
) {
    coordinator.cancel(ReminderKind.SUPPLEMENT, item.resourceId)
}

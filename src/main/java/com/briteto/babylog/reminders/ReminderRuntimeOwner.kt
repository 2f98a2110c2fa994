/*
 * Exposes a ReminderCoordinator to whatever implements this interface.
 */
package com.briteto.babylog.reminders

interface ReminderRuntimeOwner {
    val reminderCoordinator: ReminderCoordinator
}

/*
 * Immutable reminders state whose defaults mean no baby, no permission, no reminders, no message.
 */
package com.briteto.babylog.reminders

data class RemindersState(
    val hasBaby: Boolean = false,
    val permissionGranted: Boolean = false,
    val reminders: List<ReminderItem> = emptyList(),
    val message: String? = null,
)

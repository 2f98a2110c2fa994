/*
 * Reacts to a combined supplement-state list by rescheduling supplement reminders.
 */
package com.briteto.babylog.cloud.ui

internal suspend fun CloudViewModel.rescheduleOnSupplementChange(
    combined: List<Any?>,
) {
    rescheduleSupplementReminders()
}

/*
 * Keeps the vaccine reminder for a saved plan in step with its draft, either cancelling or
 * scheduling one keyed by the plan id.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.growth.VaccinePlan
import com.briteto.babylog.cloud.growth.VaccinePlanDraft
import com.briteto.babylog.cloud.growth.reminderAt
import com.briteto.babylog.reminders.ReminderKind

internal suspend fun syncVaccineReminder(
    saved: VaccinePlan,
    draft: VaccinePlanDraft,
    model: CloudViewModel,
    captured: CloudIdentity,
) {
    val reminderAt = saved.reminderAt()
    // A null reminderEnabled counts as off, and a plan without a reminder time also cancels any
    // existing reminder.
    if (draft.reminderEnabled != true || reminderAt == null) {
        model.reminders.cancel(ReminderKind.VACCINE, saved.id)
        return
    }
    model.reminders.schedule(
        kind = ReminderKind.VACCINE,
        at = reminderAt,
        resourceId = saved.id,
        resourceRevision = saved.updatedAt.toString(),
        expectedBabyId = saved.babyId,
        expectedIdentity = captured,
    )
}

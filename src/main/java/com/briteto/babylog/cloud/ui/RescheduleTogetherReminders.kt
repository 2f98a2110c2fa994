/*
 * Passes a together session, baby id and baby state to the view model so it reschedules that
 * baby's supplement reminders.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherBabyState
import com.briteto.babylog.cloud.together.TogetherSession

private suspend fun rescheduleTogetherReminders(
    model: CloudViewModel,
    session: TogetherSession,
    babyId: String,
    state: TogetherBabyState,
) {
    model.rescheduleTogetherSupplementReminders(session, babyId, state)
}

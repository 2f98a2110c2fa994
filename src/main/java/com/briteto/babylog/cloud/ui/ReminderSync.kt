/*
 * Rebinds reminders on each emitted list of selected id, verification flag, selection version and
 * together session ids. An unverified, signed-out or unaccepted account unbinds; anything other
 * than two session ids binds just the selected baby; exactly two binds both and reschedules
 * together supplement reminders.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState

import kotlinx.coroutines.flow.FlowCollector

internal class ReminderSync(
    private val model: CloudViewModel
) : FlowCollector<List<Any?>> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: List<Any?>) {
        val babyId = value[0] as? String
        val requiresVerification = value[1] as Boolean
        val selectionVersion = value[2] as Long
        val sessionBabyIds = value[3] as? List<String>
        val signedIn = model.session.value as? AuthState.SignedIn
        if (requiresVerification || signedIn == null || !model.privacy.cloudAccountAccepted(signedIn.userId)) {
            model.reminders.bindBaby(
                null,
                signedIn?.userId,
                signedIn?.generation
            )
        } else if (sessionBabyIds?.size != 2) {
            model.reminders.bindBabies(
                setOfNotNull(babyId),
                babyId,
                signedIn.userId,
                signedIn.generation,
                if (babyId != null) mapOf(babyId to selectionVersion) else emptyMap()
            )
        } else {
            // With ids [a, b], selected c gives no versions and primary a, while selected b gives
            // {b: version} and primary b.
            val versions = if (babyId != null && sessionBabyIds.contains(babyId)) {
                mapOf(babyId to selectionVersion)
            } else {
                emptyMap()
            }
            model.reminders.bindBabies(
                sessionBabyIds.toSet(),
                if (babyId != null && sessionBabyIds.contains(babyId)) babyId else sessionBabyIds.first(),
                signedIn.userId,
                signedIn.generation,
                versions
            )
            // With no together session, rescheduling is skipped, and ids without together state
            // are skipped one by one.
            val session = model.together.state.value.session ?: return
            for (id in sessionBabyIds) {
                val together = model.together.state.value.babies[id] ?: continue
                model.rescheduleTogetherSupplementReminders(session, id, together)
            }
        }
    }
}

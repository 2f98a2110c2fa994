/*
 * Reconciles stored reminders with the current session each time auth state is emitted, inside one
 * coordinator action that holds its lock. It reads the repository's current state rather than the
 * emitted value. It drops entries and supplement preferences of any other account or session, and
 * drops all entries when notifications or cloud use are not allowed. It then clears a binding made
 * under another session, re-enqueues queued entries and republishes.
 */
package com.briteto.babylog.reminders

import androidx.work.ExistingWorkPolicy
import com.briteto.babylog.cloud.auth.AuthState
import kotlinx.coroutines.flow.FlowCollector

internal class AuthStateCollector(private val coordinator: ReminderCoordinator) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        coordinator.action {
            coordinator.initializeLocked()
            val signedIn = coordinator.auth.state.value as? AuthState.SignedIn
            coordinator.removeLocked(coordinator.store.entries().filterNot { coordinator.matches(it, signedIn) })
            coordinator.store.saveSupplementSettings(coordinator.store.supplementSettings().filter {
                it.accountHash == signedIn?.userId?.let(::reminderHash) &&
                    it.sessionHash == signedIn?.sessionId?.let(::reminderHash)
            })
            if (!coordinator.permissionGranted() || !coordinator.cloudAllowed()) coordinator.removeLocked(coordinator.store.entries())
            if (!coordinator.bindingMatches(signedIn)) coordinator.clearBinding()
            coordinator.store.entries().filter { it.status == ReminderStatus.QUEUED }.forEach {
                // KEEP leaves already-queued work untouched, so repeated emissions do not restart
                // an entry's delay.
                coordinator.enqueue(it, ExistingWorkPolicy.KEEP)
            }
            coordinator.publishLocked()
        }
    }
}

/*
 * Clears the actor's reminders, timers and repository scope, clears receipts and runs the logout
 * callback only while auth still matches captured, then reports whether auth logged out this user
 * generation.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun CloudViewModel.logoutBlock(actor: CloudIdentity, captured: AuthState): Boolean {
    reminders.cancelAccount(actor.userId, actor.sessionId) { matchesAuth(captured) }
    if (matchesAuth(captured)) clearFeatureReceipts(actor)
    clearTimers(actor.userId, captured)
    repository.clearScope(actor)
    if (matchesAuth(captured)) runCatching { onLogoutCompleted() }
    return auth.logoutIfCurrent(actor.userId, actor.generation)
}

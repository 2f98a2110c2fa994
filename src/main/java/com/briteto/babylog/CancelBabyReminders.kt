/*
 * Forwards one baby's reminder cancellation to the app's reminder coordinator.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

suspend fun cancelBabyReminders(
    app: BabyLogApplication,
    baby: String,
    actor: CloudIdentity,
    current: () -> Boolean,
) {
    // The current check is passed on, not evaluated here.
    app.reminderCoordinator.cancelBaby(baby, actor.userId, actor.sessionId, current)
}

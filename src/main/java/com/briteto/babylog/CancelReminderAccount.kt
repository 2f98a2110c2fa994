/*
 * Passes the identity's user and session ids to the reminder coordinator's account cancellation,
 * with the isCurrent check supplied as a lambda.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun BabyLogApplication.cancelReminderAccount(identity: CloudIdentity) {
    reminderCoordinator.cancelAccount(identity.userId, identity.sessionId) {
        isCurrent(identity)
    }
}

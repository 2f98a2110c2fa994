/*
 * Cancels a deleted baby's reminders for the user's session, and hands the coordinator the
 * current-identity check as a lambda.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun BabyLogApplication.onBabyDeleted(babyId: String, identity: CloudIdentity) {
    reminderCoordinator.cancelBaby(babyId, identity.userId, identity.sessionId) {
        isCurrent(identity)
    }
}

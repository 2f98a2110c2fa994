/*
 * Clears the user's nursing timers for the known babies, and hands the store the current-identity
 * check as a lambda.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

internal fun BabyLogApplication.clearNursingTimersIfCurrent(identity: CloudIdentity, knownBabies: List<String>) {
    nursingTimerStore.clearAccountIfCurrent(identity.userId, knownBabies) {
        isCurrent(identity)
    }
}

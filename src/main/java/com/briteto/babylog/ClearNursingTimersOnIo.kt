/*
 * Moves the nursing-timer clearing, with its current-identity check, onto the IO dispatcher and
 * suspends the caller until it completes.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BabyLogApplication.clearNursingTimersOnIo(identity: CloudIdentity, knownBabies: List<String>) {
    withContext(Dispatchers.IO) {
        clearNursingTimersIfCurrent(identity, knownBabies)
    }
}

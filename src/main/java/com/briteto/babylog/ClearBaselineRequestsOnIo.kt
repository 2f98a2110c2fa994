/*
 * Runs the current-identity check and the baseline-request clearing on the IO dispatcher, and
 * suspends the caller until both finish.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BabyLogApplication.clearBaselineRequestsOnIo(identity: CloudIdentity) {
    withContext(Dispatchers.IO) {
        clearBaselineRequestsIfCurrent(identity)
    }
}

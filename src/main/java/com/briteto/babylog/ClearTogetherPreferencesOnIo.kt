/*
 * Runs the together-preferences clearing and its current-identity check on the IO dispatcher, and
 * suspends the caller until both finish.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BabyLogApplication.clearTogetherPreferencesOnIo(identity: CloudIdentity) {
    withContext(Dispatchers.IO) {
        clearTogetherPreferencesIfCurrent(identity)
    }
}

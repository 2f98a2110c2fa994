/*
 * After an accepted account deletion, clears together preferences and then baseline requests on
 * the IO dispatcher, each only if the identity is current.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BabyLogApplication.onAccountDeletionAccepted(identity: CloudIdentity) {
    withContext(Dispatchers.IO) {
        if (isCurrent(identity)) {
            togetherPreferences.clearAccount(cloudConfig.environmentId, identity.userId)
        }
        // The identity is checked again, so if it stops being current after the first clear,
        // baseline requests are left alone.
        if (isCurrent(identity)) {
            baselineRequests.clearAccount(cloudConfig.environmentId, identity)
        }
    }
}

/*
 * Clears the user's together preferences in the configured environment, and skips the work when
 * the identity is no longer current.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

internal fun BabyLogApplication.clearTogetherPreferencesIfCurrent(identity: CloudIdentity) {
    if (isCurrent(identity)) {
        togetherPreferences.clearAccount(cloudConfig.environmentId, identity.userId)
    }
}

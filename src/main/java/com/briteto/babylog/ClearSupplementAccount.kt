/*
 * Clears the identity's supplement requests for the configured environment, but only while the
 * identity is still current.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

internal fun BabyLogApplication.clearSupplementAccount(identity: CloudIdentity) {
    if (isCurrent(identity)) {
        supplementRequests.clearAccount(cloudConfig.environmentId, identity)
    }
}

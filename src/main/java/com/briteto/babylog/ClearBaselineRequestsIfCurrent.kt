/*
 * Clears baseline requests for this identity's account, but only while the identity is still
 * current.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

internal fun BabyLogApplication.clearBaselineRequestsIfCurrent(identity: CloudIdentity) {
    if (isCurrent(identity)) {
        baselineRequests.clearAccount(cloudConfig.environmentId, identity)
    }
}

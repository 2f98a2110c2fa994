package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity

/**
 * Store the verified together pair, provided the identity is still valid.
 */
internal fun WidgetRefreshCoordinator.setVerifiedTogetherPair(
    verified: CloudIdentity,
    primaryId: String,
    secondaryId: String,
) {
    // If the identity is no longer valid, the write is skipped, so that account's pair is never
    // stored.
    if (isIdentityStillValidLocked(verified)) {
        snapshotStore.setVerifiedTogetherPair(environment, verified.userId, primaryId, secondaryId)
    }
}

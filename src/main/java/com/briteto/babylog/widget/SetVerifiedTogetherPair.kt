package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity

/**
 * Store the verified together pair, provided the identity is still valid.
 */
internal suspend fun setVerifiedTogetherPair(
    coordinator: WidgetRefreshCoordinator,
    verified: CloudIdentity,
    firstId: String,
    secondId: String,
) {
    // Writes only while the identity is still valid, so an outdated identity records no pair.
    if (coordinator.isIdentityStillValidLocked(verified)) {
        coordinator.snapshotStore.setVerifiedTogetherPair(
            coordinator.environment,
            verified.userId,
            firstId,
            secondId,
        )
    }
}

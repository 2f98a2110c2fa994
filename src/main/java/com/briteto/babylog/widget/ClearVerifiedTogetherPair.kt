/*
 * Clears the verified user's stored together pair only while the coordinator still accepts that
 * identity; otherwise it does nothing.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun clearVerifiedTogetherPair(
    coordinator: WidgetRefreshCoordinator,
    verified: CloudIdentity,
) {
    if (coordinator.isIdentityStillValidLocked(verified)) {
        coordinator.snapshotStore.clearVerifiedTogetherPair(coordinator.environment, verified.userId)
    }
}

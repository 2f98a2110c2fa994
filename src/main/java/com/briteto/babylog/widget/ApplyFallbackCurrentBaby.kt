/*
 * Clears the verified together pair for a still-valid identity, then may save the together
 * fallback as the current baby.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun applyFallbackCurrentBaby(
    coordinator: WidgetRefreshCoordinator,
    verified: CloudIdentity,
    togetherFallbackBabyId: String?,
) {
    if (!coordinator.isIdentityStillValidLocked(verified)) return
    coordinator.snapshotStore.clearVerifiedTogetherPair(coordinator.environment, verified.userId)
    // Writes only when a fallback exists and neither the repository nor the store already holds a
    // current baby.
    if (
        togetherFallbackBabyId != null &&
        coordinator.cloudRepository.state.value.selectedBabyId == null &&
        coordinator.snapshotStore.readCurrentBabyHash(coordinator.environment, verified.userId) == null
    ) {
        coordinator.snapshotStore.setCurrentBaby(
            coordinator.environment,
            verified.userId,
            togetherFallbackBabyId,
        )
    }
}

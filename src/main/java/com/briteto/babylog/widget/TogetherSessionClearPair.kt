package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.CoroutineScope

/**
 * Clears the verified together pair for [verified] if the identity is still valid; runs while the
 * caller holds the coordinator lock.
 */
internal class TogetherSessionClearPair(
    private val coordinator: WidgetRefreshCoordinator,
    private val verified: CloudIdentity,
) {
    fun invoke(scope: CoroutineScope) {
        // The caller must hold the coordinator lock, so the identity cannot change between check
        // and clear.
        if (coordinator.isIdentityStillValidLocked(verified)) {
            coordinator.snapshotStore.clearVerifiedTogetherPair(coordinator.environment, verified.userId)
        }
    }
}

/*
 * Clears the verified together pair on the IO dispatcher while the coordinator lock is held, if
 * the identity is still valid. It then resyncs from the cloud repository's current state and
 * redraws the widgets.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class TogetherSessionChangedSync(
    private val coordinator: WidgetRefreshCoordinator,
) {
    suspend operator fun invoke(identity: CloudIdentity) {
        coordinator.lock.withLock {
            if (coordinator.isIdentityStillValidLocked(identity)) {
                withContext(coordinator.ioDispatcher) {
                    TogetherSessionClearPair(coordinator, identity).invoke(this)
                }
            }
        }
        // Runs after the lock is released.
        coordinator.syncFromRepositoryState(coordinator.cloudRepository.state.value)
        coordinator.publishRenderStates()
        coordinator.redrawAllWidgets()
    }
}

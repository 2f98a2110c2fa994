/*
 * Refreshes a together pair's widget data in two passes. First it runs a locked, identity-checked
 * refresh on the IO dispatcher and redraws the widgets. Then, only when active widgets exist, it
 * reads each baby by scope and redraws again.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class TogetherSessionChangedRefresh(
    private val coordinator: WidgetRefreshCoordinator,
    private val firstId: String,
    private val secondId: String,
) {
    suspend operator fun invoke(identity: CloudIdentity) {
        coordinator.lock.withLock {
            if (coordinator.isIdentityStillValidLocked(identity)) {
                withContext(coordinator.ioDispatcher) {
                    refreshTogetherPair(coordinator, identity, firstId, secondId)
                }
            }
        }
        coordinator.publishRenderStates()
        coordinator.redrawAllWidgets()

        val hasWidgets = coordinator.lock.withLock { coordinator.activeWidgetIdsLocked() }.isNotEmpty()
        if (!hasWidgets) return

        for (babyId in listOf(firstId, secondId)) {
            // An AuthRequired result for either baby clears the account and returns, so the second
            // publish and redraw are skipped.
            if (coordinator.refreshSingleBabyScoped(identity, babyId) == ScopedBabyReadOutcome.AuthRequired) {
                coordinator.onAccountCleared(identity)
                return
            }
        }
        coordinator.publishRenderStates()
        coordinator.redrawAllWidgets()
    }
}

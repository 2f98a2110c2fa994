package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudState

/**
 * Refresh the snapshots of both baby ids a multi-baby card shows, skipping
 * an id that is the selected baby while the window index is 1.
 */
internal suspend fun WidgetRefreshCoordinator.refreshConfiguredBabies(
    identity: CloudIdentity,
    firstId: String,
    currentState: CloudState,
    secondId: String,
) {
    // Each id is tested on its own. An id is skipped only when it is the selected baby and
    // windowIndex is exactly 1.
    if (firstId != currentState.selectedBabyId || currentState.windowIndex != 1) {
        refreshSingleBabyScoped(identity, firstId)
    }
    if (secondId != currentState.selectedBabyId || currentState.windowIndex != 1) {
        refreshSingleBabyScoped(identity, secondId)
    }
}

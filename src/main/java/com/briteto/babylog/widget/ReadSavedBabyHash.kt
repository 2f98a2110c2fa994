/*
 * Reads the current-baby hash saved for the verified user in this environment, or null when none
 * is saved.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun readSavedBabyHash(
    coordinator: WidgetRefreshCoordinator,
    verified: CloudIdentity,
): String? = coordinator.snapshotStore.readCurrentBabyHash(coordinator.environment, verified.userId)

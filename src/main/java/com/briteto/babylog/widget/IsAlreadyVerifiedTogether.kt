/*
 * True only if the stored hash pair equals widgetHash of firstId then secondId; order matters, and
 * a missing pair gives false.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun isAlreadyVerifiedTogether(
    coordinator: WidgetRefreshCoordinator,
    verified: CloudIdentity,
    firstId: String,
    secondId: String,
): Boolean = coordinator.snapshotStore.readVerifiedTogetherPairHashes(
    coordinator.environment,
    verified.userId,
) == widgetHash(firstId) to widgetHash(secondId)

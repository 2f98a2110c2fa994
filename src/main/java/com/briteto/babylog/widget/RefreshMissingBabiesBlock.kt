package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlin.jvm.internal.Ref

/**
 * Refreshes every baby whose snapshot is missing, then publishes the render states and redraws all widgets.
 *
 * Parameters:
 * - identity: identity for the signed-in account or cached account data.
 * - coordinator: widget refresh coordinator that performs the refreshes.
 * - missingTogetherSnapshotIds: mutable holder used by nested Kotlin lambda captures.
 */
internal suspend fun refreshMissingBabiesBlock(
    identity: CloudIdentity,
    coordinator: WidgetRefreshCoordinator,
    missingTogetherSnapshotIds: Ref.ObjectRef<List<String>>,
) {
            // The list held in the ref is read when the loop starts, and its ids are refreshed one
            // after another in list order.
            missingTogetherSnapshotIds.element.forEach { cloudId ->
                coordinator.refreshSingleBabyScoped(identity, cloudId)
            }
            // This also runs when the list is empty, so states are published and widgets redrawn
            // after a no-op refresh.
            coordinator.publishRenderStates()
            coordinator.redrawAllWidgets()
        }

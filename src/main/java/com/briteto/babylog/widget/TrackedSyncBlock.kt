package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the missing-snapshot refresh through the coordinator's tracked refresh for the given identity.
 *
 * Parameters:
 * - scope: coroutine scope the block is launched in; not used by the block itself.
 * - coordinator: widget refresh coordinator that tracks the refresh.
 * - identity: identity for the signed-in account or cached account data.
 * - missingTogetherSnapshotIds: mutable holder used by nested Kotlin lambda captures.
 */
internal suspend fun trackedSyncBlock(
    scope: CoroutineScope,
    coordinator: WidgetRefreshCoordinator,
    identity: CloudIdentity,
    missingTogetherSnapshotIds: Ref.ObjectRef<List<String>>,
) {
        // The block passes on the identity that withTrackedRefresh hands it (`it`), not the outer
        // `identity`. The refresh therefore runs for whichever identity the coordinator supplies.
        coordinator.withTrackedRefresh(identity) {
            refreshMissingBabiesBlock(
                coordinator = coordinator,
                identity = it,
                missingTogetherSnapshotIds = missingTogetherSnapshotIds,
            )
        }
    }

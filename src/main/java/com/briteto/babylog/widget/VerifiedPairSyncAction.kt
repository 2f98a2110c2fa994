/*
 * Under a still-valid identity, records or clears the verified together pair and works out which
 * pair members still lack a stored snapshot. It also reconciles pinned-baby widgets against the
 * set of accessible baby ids. Results go back through Ref holders: missingTogetherSnapshotIds
 * receives the ids without snapshots, and needsRedraw is raised when an accessibility update
 * reports true. The caller reads both after invoke returns.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudState

import kotlin.jvm.internal.Ref

internal class VerifiedPairSyncAction(
    private val coordinator: WidgetRefreshCoordinator,
    private val identity: CloudIdentity,
    private val verifiedPair: Pair<String, String>?,
    private val missingTogetherSnapshotIds: Ref.ObjectRef<List<String>>,
    private val state: CloudState,
    private val accountHash: String,
    private val accessibleIds: Set<String>,
    private val needsRedraw: Ref.BooleanRef,
) {
    suspend operator fun invoke() {
        if (coordinator.isIdentityStillValidLocked(identity)) {
            if (verifiedPair != null) {
                coordinator.snapshotStore.setVerifiedTogetherPair(
                    coordinator.environment,
                    identity.userId,
                    verifiedPair.first,
                    verifiedPair.second,
                )
                // Pair members other than the selected baby that have no stored snapshot yet
                missingTogetherSnapshotIds.element = listOf(verifiedPair.first, verifiedPair.second)
                    .filter {
                        // For example, pair (a, b) with a selected and no snapshot stored for b
                        // gives [b]. The selected baby is excluded even if it has no snapshot.
                        it != state.selectedBabyId &&
                            coordinator.snapshotStore.readBabySnapshot(
                                coordinator.environment,
                                identity.userId,
                                it,
                            ) == null
                    }
            } else {
                coordinator.snapshotStore.clearVerifiedTogetherPair(
                    coordinator.environment,
                    identity.userId,
                )
            }
            coordinator.instanceStore.all()
                .filter {
                    // Widgets with no account hash count as matching any account, so they are
                    // reconciled too.
                    it.targetMode == WidgetTargetMode.PINNED_BABY &&
                        (it.accountHash == null || it.accountHash == accountHash)
                }
                .forEach { widget ->
                    val babyId = widget.pinnedBabyId ?: return@forEach
                    val missing = babyId !in accessibleIds
                    if (missing) {
                        // Drops the stored snapshot of a pinned baby that is no longer in
                        // accessibleIds.
                        coordinator.snapshotStore.clearBaby(
                            coordinator.environment,
                            identity.userId,
                            babyId,
                        )
                    }
                    if (coordinator.instanceStore.markPinnedBabyAccessibility(
                        accountHash,
                        babyId,
                        missing,
                    )) {
                        // A redraw is requested only when the accessibility update returns true.
                        // Widgets without a pinned id were already skipped above.
                        needsRedraw.element = true
                    }
                }
        }
    }
}

/*
 * Persists the freshly built snapshot for the selected baby and makes that baby current, but only
 * while the identity is still valid. It also clears the inaccessible mark on widgets pinned to
 * that baby and raises the shared redraw flag.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudBaby

import kotlin.jvm.internal.Ref

internal class PinnedBabySyncAction(
    private val coordinator: WidgetRefreshCoordinator,
    private val identity: CloudIdentity,
    private val selectedBaby: CloudBaby,
    private val snapshot: WidgetSnapshot,
    private val accountHash: String,
    private val needsRedraw: Ref.BooleanRef,
) {
    suspend operator fun invoke() {
        if (coordinator.isIdentityStillValidLocked(identity)) {
            coordinator.snapshotStore.writeBabySnapshot(
                coordinator.environment, identity.userId, selectedBaby.id, snapshot,
            )
            coordinator.snapshotStore.setCurrentBaby(
                coordinator.environment, identity.userId, selectedBaby.id,
            )
            // Passing false marks this baby accessible again for pinned widgets under this account
            // hash; the call's result is not used here.
            coordinator.instanceStore.markPinnedBabyAccessibility(
                accountHash,
                selectedBaby.id,
                false,
            )
            needsRedraw.element = true
        }
    }
}

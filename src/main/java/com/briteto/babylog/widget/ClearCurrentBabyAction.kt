/*
 * Clears the stored current baby for the given user only while the coordinator still accepts that
 * identity, then raises the shared redraw flag.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity

import kotlin.jvm.internal.Ref

internal class ClearCurrentBabyAction(
    private val coordinator: WidgetRefreshCoordinator,
    private val identity: CloudIdentity,
    private val needsRedraw: Ref.BooleanRef,
) {
    suspend operator fun invoke() {
        if (coordinator.isIdentityStillValidLocked(identity)) {
            coordinator.snapshotStore.setCurrentBaby(coordinator.environment, identity.userId, null)
            needsRedraw.element = true
        }
    }
}

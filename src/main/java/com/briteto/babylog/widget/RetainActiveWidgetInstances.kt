package com.briteto.babylog.widget

import kotlinx.coroutines.CoroutineScope

/**
 * Keeps only the persisted widget instances whose ids are in [active].
 */
internal class RetainActiveWidgetInstances(
    private val coordinator: WidgetRefreshCoordinator,
    private val active: Set<Int>,
) {
    fun invoke(scope: CoroutineScope) {
        // Same store call as RetainWidgetInstances; only the name of the id set differs.
        coordinator.instanceStore.retainOnly(active)
    }
}

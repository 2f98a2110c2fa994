package com.briteto.babylog.widget

import kotlinx.coroutines.CoroutineScope

/**
 * Keeps only the persisted widget instances whose ids are in [systemIds].
 */
internal class RetainWidgetInstances(
    private val coordinator: WidgetRefreshCoordinator,
    private val systemIds: Set<Int>,
) {
    fun invoke(scope: CoroutineScope) {
        // An empty systemIds set leaves no persisted instance, per the rule above.
        coordinator.instanceStore.retainOnly(systemIds)
    }
}

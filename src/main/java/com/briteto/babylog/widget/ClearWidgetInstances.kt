package com.briteto.babylog.widget

import kotlinx.coroutines.CoroutineScope

/**
 * Removes every persisted widget instance row.
 */
internal class ClearWidgetInstances(
    private val coordinator: WidgetRefreshCoordinator,
) {
    /**
     * Unlike the retain variants, this takes no id set and keeps nothing.
     */
    fun invoke(scope: CoroutineScope) {
        coordinator.instanceStore.clearAll()
    }
}

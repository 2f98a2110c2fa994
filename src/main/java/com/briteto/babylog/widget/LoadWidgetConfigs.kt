/*
 * Returns all widget instance configs held by the instance store.
 */
package com.briteto.babylog.widget

internal suspend fun loadWidgetConfigs(
    coordinator: WidgetRefreshCoordinator,
): List<WidgetInstanceConfig> = coordinator.instanceStore.all()

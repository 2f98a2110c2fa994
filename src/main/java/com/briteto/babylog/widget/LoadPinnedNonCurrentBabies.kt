/*
 * Returns every config from instanceStore.all(), with no filtering by baby here.
 */
package com.briteto.babylog.widget

internal suspend fun loadPinnedNonCurrentBabies(
    coordinator: WidgetRefreshCoordinator,
): List<WidgetInstanceConfig> = coordinator.instanceStore.all()

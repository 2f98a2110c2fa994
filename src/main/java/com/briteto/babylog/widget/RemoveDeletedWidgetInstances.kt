/*
 * Removes the given app widget ids from the instance store in one call.
 */
package com.briteto.babylog.widget

internal suspend fun removeDeletedWidgetInstances(
    coordinator: WidgetRefreshCoordinator,
    appWidgetIds: IntArray,
) {
    coordinator.instanceStore.remove(appWidgetIds)
}

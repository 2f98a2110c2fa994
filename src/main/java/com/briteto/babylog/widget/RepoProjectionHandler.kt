package com.briteto.babylog.widget

/**
 * Each invocation runs one full sync, no matter how many projected fields changed.
 */
internal class RepoProjectionHandler(
    private val coordinator: WidgetRefreshCoordinator,
) {
    suspend operator fun invoke(key: WidgetRefreshCoordinator.RepoProjectionKey) {
        // `key` only signals that widget-relevant repo state changed. Project
        // from the current repo state rather than from the emission itself.
        coordinator.syncFromRepositoryState(coordinator.cloudRepository.state.value)
    }
}

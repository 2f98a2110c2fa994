/*
 * Forwards each auth or consent observation key straight to the coordinator's change handler.
 */
package com.briteto.babylog.widget

internal class AuthChangeHandler(
    private val coordinator: WidgetRefreshCoordinator,
) {
    suspend operator fun invoke(key: WidgetRefreshCoordinator.AuthObservationKey) {
        coordinator.handleAuthOrConsentChange(key)
    }
}

/*
 * Revalidates the user on return to the foreground, then refreshes cloud data along one of two
 * paths, chosen by whether together mode is active.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState

private class ForegroundRefresh(
    private val model: CloudViewModel,
    private val signedIn: AuthState.SignedIn,
) {
    suspend operator fun invoke() {
        model.auth.revalidateUser()
        if (!model.together.state.value.active) {
            if (model.cloud.value.selectedBabyId != null && model.cloud.value.babiesLoaded) {
                model.repository.refreshChanges()
                model.repository.retryPending()
                model.freeSupplements.load()
            } else {
                // If no baby is selected or the baby list has not loaded, the reload is forced
                // only when this user has an active together preference.
                val activeTogether = model.hasActiveTogetherPreference(signedIn.userId)
                model.repository.loadBabies(force = activeTogether)
                model.freeSupplements.load()
            }
            return
        }
        model.repository.loadBabies(force = true)
        if (model.together.state.value.active) model.together.refresh()
        // This check runs after the forced reload. With no selected baby, changes, retries and
        // supplements are all skipped.
        if (model.cloud.value.selectedBabyId == null) return
        model.repository.refreshChanges()
        model.repository.retryPending()
        model.freeSupplements.load()
    }
}

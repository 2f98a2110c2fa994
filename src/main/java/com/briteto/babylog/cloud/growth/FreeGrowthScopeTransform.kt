/*
 * Builds the plan scope for the selected baby from auth and cloud state, stamping it with the
 * records' current selection version.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudState

private class FreeGrowthScopeTransform(
    private val controller: FreeGrowthController
) : suspend (AuthState, CloudState) -> VaccinePlanScope? {
    override suspend fun invoke(auth: AuthState, state: CloudState): VaccinePlanScope? =
        when {
            // No scope unless signed in, verification not required and a baby selected; signed in
            // with no baby gives null.
            auth !is AuthState.SignedIn ||
                state.requiresVerification ||
                state.selectedBabyId == null -> null
            else -> VaccinePlanScope(
                identity = CloudIdentity(
                    auth.userId,
                    auth.generation,
                    auth.sessionId
                ),
                babyId = state.selectedBabyId,
                selectionVersion = controller.records.selectionVersion
            )
        }
}

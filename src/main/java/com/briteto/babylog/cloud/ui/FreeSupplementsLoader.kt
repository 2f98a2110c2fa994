/*
 * Loads free supplements for each emitted list showing no verification needed, babies loaded and a
 * baby id, given a signed-in session with cloud terms accepted.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState

import kotlinx.coroutines.flow.FlowCollector

internal class FreeSupplementsLoader(
    private val model: CloudViewModel
) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        val babyId = value[0] as? String
        // Throws if index 1 or 2 is null or not a Boolean.
        val requiresVerification = value[1] as Boolean
        val babiesLoaded = value[2] as Boolean
        val signedIn = model.session.value as? AuthState.SignedIn
        if (!requiresVerification &&
            babiesLoaded &&
            babyId != null &&
            signedIn != null &&
            model.privacy.cloudAccountAccepted(signedIn.userId)
        ) {
            model.freeSupplements.load()
        }
    }
}

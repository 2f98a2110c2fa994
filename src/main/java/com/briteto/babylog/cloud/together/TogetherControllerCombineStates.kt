/*
 * Packs the auth state, cloud state and identity into one Triple, unchanged and in that order, so
 * the three inputs travel together as one suspend result.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudState

/** Together-runtime inputs. */
internal class TogetherControllerCombineStates :
    suspend (AuthState, CloudState, CloudIdentity) -> Triple<AuthState, CloudState, CloudIdentity> {
    override suspend fun invoke(
            p1: AuthState,
            p2: CloudState,
            p3: CloudIdentity,
        ): Triple<AuthState, CloudState, CloudIdentity> = Triple(p1, p2, p3)
}

/*
 * Adapts an AuthRepository to the CloudGateway interface by reading its current auth state and
 * forwarding requests to it. A cloud identity exists only while the state is SignedIn. It is built
 * from that state's user id, generation and session id, and both the flow and the snapshot
 * accessor use the same conversion, so they agree. Calls that take an expected identity pass its
 * user id, and in most cases its generation, so the repository can tie the work to that sign-in.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.auth.SessionRecovery
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class AuthCloudGateway(private val auth: AuthRepository) : CloudGateway {
    /**
     * Maps every emitted auth state, so any state that is not SignedIn is emitted as null.
     */
    override val identities: Flow<CloudIdentity?> = auth.state.map { identity(it) }
    override fun identity(): CloudIdentity? = identity(auth.state.value)
    private fun identity(value: AuthState?): CloudIdentity? =
        if (value is AuthState.SignedIn) CloudIdentity(value.userId, value.generation, value.sessionId) else null
    /**
     * Reads recovery from whatever state is current, not only from a signed-in one.
     */
    override fun recovery(): SessionRecovery? = auth.state.value.recovery
    override fun authGeneration(): Long = auth.state.value.generation
    /**
     * True only when the current state is SignedOut with explicitLogout set; any other state
     * yields false.
     */
    override fun signedOutExplicitly() = (auth.state.value as? AuthState.SignedOut)?.explicitLogout == true
    override suspend fun acknowledgeRecovery(value: SessionRecovery, expected: CloudIdentity, generation: Long) {
        // The generation passed here is the separate argument, not expected.generation; only the
        // user id comes from the identity.
        auth.acknowledgeRecovery(expected.userId, generation, value)
    }
    override suspend fun revalidateIdentity(expected: CloudIdentity) {
        auth.revalidateUser(expected.userId, expected.generation)
    }
    /**
     * This overload passes no generation or user, unlike the identity-bound overload below.
     */
    override suspend fun call(request: HttpCall): HttpReply = auth.protectedCall(request)
    override suspend fun call(request: HttpCall, expected: CloudIdentity): HttpReply =
        auth.protectedCall(request, expected.generation, expected.userId)
    override suspend fun sendPhoneCode(phone: String) = auth.requestPhoneOtp(phone)
    override suspend fun loginWithPhoneCode(phone: String, code: String) = auth.verifyPhoneOtp(phone, code)
    /** The sign-up already sent the password with the phone; the code confirms that account. */
    override suspend fun registerWithPhoneCode(phone: String, code: String, password: String) = auth.verifyPhoneOtp(phone, code)
    override suspend fun loginWithPassword(phone: String, password: String) = auth.signInWithPhonePassword(phone, password)
}

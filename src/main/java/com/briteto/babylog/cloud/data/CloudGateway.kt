/*
 * Defines access to a cloud backend: the current identity, HTTP calls, session-change checks and
 * phone sign-in. Only identities, identity() and call(request) have no default; the guarded call,
 * revalidation and generation are all built on identity(). The sign-in methods throw DISABLED
 * unless an implementation overrides them.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.auth.SessionRecovery
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import kotlinx.coroutines.flow.Flow

interface CloudGateway {
    val identities: Flow<CloudIdentity?>
    fun identity(): CloudIdentity?
    fun recovery(): SessionRecovery? = null
    suspend fun acknowledgeRecovery(value: SessionRecovery, expected: CloudIdentity, generation: Long) = Unit
    suspend fun revalidateIdentity(expected: CloudIdentity) {
        // This is data-class equality, so a changed generation or session id also counts as a
        // changed session.
        if (identity() != expected) throw AuthException(AuthFailure.SESSION_CHANGED)
    }
    /**
     * A signed-out gateway yields 0; otherwise this is the identity's own generation.
     */
    fun authGeneration(): Long = identity()?.generation ?: 0
    // Fails if the signed-in identity differs from the expected one before or after the request.
    suspend fun call(request: HttpCall, expected: CloudIdentity): HttpReply {
        if (identity() != expected) throw AuthException(AuthFailure.SESSION_CHANGED)
        return call(request).also {
            // If the sign-in changes while the request runs, the reply is discarded by throwing.
            if (identity() != expected) throw AuthException(AuthFailure.SESSION_CHANGED)
        }
    }

    /**
     * By default, any missing identity counts as an explicit sign-out.
     */
    fun signedOutExplicitly(): Boolean = identity() == null
    suspend fun call(request: HttpCall): HttpReply

    // Phone sign-in; a gateway without an account service refuses it.
    suspend fun sendPhoneCode(phone: String): Unit = throw AuthException(AuthFailure.DISABLED)
    suspend fun loginWithPhoneCode(phone: String, code: String): Unit = throw AuthException(AuthFailure.DISABLED)
    suspend fun registerWithPhoneCode(phone: String, code: String, password: String): Unit =
        throw AuthException(AuthFailure.DISABLED)
    suspend fun loginWithPassword(phone: String, password: String): Unit = throw AuthException(AuthFailure.DISABLED)
}

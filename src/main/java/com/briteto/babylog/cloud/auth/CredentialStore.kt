/*
 * Persists credentials; stores without recovery support inherit defaults that report no pending
 * recovery and throw IllegalStateException when asked to acknowledge or expire one.
 */
package com.briteto.babylog.cloud.auth

/** Credential persistence, with optional session recovery support. */
internal interface CredentialStore {
  fun read(): StoredCredentials?

  fun write(credentials: StoredCredentials)

  fun clear()

  fun readRecovery(): SessionRecovery? = null

  fun acknowledgeRecovery(recovery: SessionRecovery): Boolean =
      throw IllegalStateException("credential_recovery_unsupported")

  fun expire(recovery: SessionRecovery): Unit =
      throw IllegalStateException("credential_recovery_unsupported")
}

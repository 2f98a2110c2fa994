/*
 * Models signed-out and signed-in states, both of which carry a generation number and an optional
 * session recovery.
 */
package com.briteto.babylog.cloud.auth

/** Current authentication state. */
internal sealed interface AuthState {
  val generation: Long
  val recovery: SessionRecovery?

  data class SignedOut(
      override val generation: Long,
      override val recovery: SessionRecovery? = null,
      val explicitLogout: Boolean = false,
  ) : AuthState

  /**
   * A plain class, so equality is by reference and only the override supplies toString.
   */
  class SignedIn(
      val userId: String,
      override val generation: Long,
      val sessionId: String = "",
      override val recovery: SessionRecovery? = null,
  ) : AuthState {
    // Keep user and session identifiers out of incidental logs.
    override fun toString(): String = "SignedIn(generation=$generation)"
  }
}

/*
 * Identifies a session awaiting recovery. Equality compares both ids, and toString hides them.
 */
package com.briteto.babylog.cloud.auth

data class SessionRecovery(val userId: String, val sessionId: String) {
    override fun toString(): String = "SessionRecovery(redacted)"
}

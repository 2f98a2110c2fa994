package com.briteto.babylog.cloud.data

/**
 * Equality compares all three fields, so a different sessionId alone counts as another identity.
 */
data class CloudIdentity(val userId: String, val generation: Long, val sessionId: String = "") {
    // Keeps the user and session ids out of logs.
    override fun toString(): String = "CloudIdentity(generation=$generation, identity=redacted)"
}

/*
 * Identifies an account session by two non-blank keys; toString hides both keys.
 */
package com.briteto.babylog.telemetry

public data class TelemetrySession(
    val identityKey: String,
    val sessionKey: String,
) {
    init {
        require(identityKey.isNotBlank() && sessionKey.isNotBlank())
    }

    override fun toString(): String = "TelemetrySession(redacted)"
}

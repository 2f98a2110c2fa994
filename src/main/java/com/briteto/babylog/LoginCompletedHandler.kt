/*
 * Wraps the telemetry binding as a function value; invoking it with the active session reports a
 * completed login to the binding.
 */
package com.briteto.babylog

import com.briteto.babylog.telemetry.TelemetrySession
import com.briteto.babylog.telemetry.integration.TelemetryBinding

class LoginCompletedHandler(
    private val binding: TelemetryBinding
) : (TelemetrySession) -> Unit {
    override fun invoke(activeSession: TelemetrySession) {
        binding.loginCompleted(activeSession)
    }
}

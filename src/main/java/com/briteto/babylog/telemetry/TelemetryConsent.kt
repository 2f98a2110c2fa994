/*
 * Holds telemetry consent flags, all false by default until set otherwise.
 */
package com.briteto.babylog.telemetry

data class TelemetryConsent(
    val metricsEnabled: Boolean = false,
    val diagnosticsEnabled: Boolean = false,
    val reviewed: Boolean = false,
)

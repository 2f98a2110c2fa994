package com.briteto.babylog.telemetry.integration

import com.briteto.babylog.telemetry.TelemetrySession

/**
 * Snapshot of the telemetry binding. IDs are opaque and never belong
 * in production logs or generic error wrappers.
 */
internal class TelemetryBindingContext(
    val session: TelemetrySession?,
    val allowed: Boolean,
    val revision: Long,
) {
    /**
     * Fixed text keeps session IDs out of logs and error messages that print this object.
     */
    override fun toString(): String = "TelemetryBindingContext(redacted)"
}

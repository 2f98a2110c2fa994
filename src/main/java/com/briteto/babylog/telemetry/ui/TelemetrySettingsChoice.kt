/*
 * Immutable holder of the metrics and diagnostics choices plus an optional baseline string.
 */
package com.briteto.babylog.telemetry.ui

data class TelemetrySettingsChoice(
    val metrics: Boolean,
    val diagnostics: Boolean,
    val baseline: String?,
)

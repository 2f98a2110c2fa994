/*
 * Separates production from debug telemetry; TelemetryMetadata.canReport checks for PRODUCTION.
 */
package com.briteto.babylog.telemetry

enum class TelemetryEnvironment(val wire: String) {
    PRODUCTION("production"),
    DEBUG("debug"),
}

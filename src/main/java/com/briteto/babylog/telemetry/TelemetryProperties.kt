/*
 * Holds the optional typed telemetry fields; properties writes only the non-null ones into the
 * JSON it builds.
 */
package com.briteto.babylog.telemetry

data class TelemetryProperties(
    val recordKind: TelemetryRecordKind? = null,
    val source: TelemetrySource? = null,
    val inputMethod: TelemetryInputMethod? = null,
    val result: DiagnosticResult? = null,
    val error: DiagnosticError? = null,
    val eventCount: Int? = null,
    val visit: TelemetryVisit? = null,
)

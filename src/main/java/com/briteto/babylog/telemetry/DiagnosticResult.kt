/*
 * How a span ended, with the wire string for each outcome.
 */
package com.briteto.babylog.telemetry

enum class DiagnosticResult(val wire: String) {
    SUCCESS("success"),
    FAILURE("failure"),
    CANCELLED("cancelled"),
}

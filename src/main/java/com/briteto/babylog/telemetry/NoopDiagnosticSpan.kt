package com.briteto.babylog.telemetry

/**
 * Returned when no diagnostic may be recorded; finishing it does nothing.
 */
object NoopDiagnosticSpan : DiagnosticSpan {
    override fun finish(result: DiagnosticResult) = Unit
}

/*
 * Span for startup times out of range; finishing it does nothing.
 */
package com.briteto.babylog.telemetry.sentry

import com.briteto.babylog.telemetry.DiagnosticResult
import com.briteto.babylog.telemetry.DiagnosticSpan

internal object StartupNoOpSpan : DiagnosticSpan {
    override fun finish(result: DiagnosticResult) {}
}

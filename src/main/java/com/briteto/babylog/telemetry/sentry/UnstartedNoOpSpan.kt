/*
 * Span returned when no transaction started; finishing it records nothing.
 */
package com.briteto.babylog.telemetry.sentry

import com.briteto.babylog.telemetry.DiagnosticResult
import com.briteto.babylog.telemetry.DiagnosticSpan

internal object UnstartedNoOpSpan : DiagnosticSpan {
    override fun finish(result: DiagnosticResult) = Unit
}

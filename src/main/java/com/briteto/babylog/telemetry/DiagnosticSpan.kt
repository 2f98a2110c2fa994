/*
 * One timed operation, ended by reporting its result.
 */
package com.briteto.babylog.telemetry

interface DiagnosticSpan {
    fun finish(result: DiagnosticResult)
    fun finishAt(result: DiagnosticResult, endedNanos: Long) = finish(result)
}

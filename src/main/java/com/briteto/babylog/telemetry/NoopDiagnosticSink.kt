/*
 * A sink that discards everything. Its spans ignore finish, and every other member keeps the
 * interface defaults.
 */
package com.briteto.babylog.telemetry

object NoopDiagnosticSink : DiagnosticSink {
    override fun configure(enabled: Boolean) = Unit

    override fun clear() = Unit

    /**
     * Each call returns a fresh span object.
     */
    override fun startSpan(operation: DiagnosticOperation): DiagnosticSpan = object : DiagnosticSpan {
        override fun finish(result: DiagnosticResult) = Unit
    }

    override fun capture(operation: DiagnosticOperation, error: DiagnosticError, cause: Throwable?) = Unit

    override fun shutdown() = Unit
}

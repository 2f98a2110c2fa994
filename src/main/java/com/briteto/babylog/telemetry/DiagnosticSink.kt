/*
 * Contract for a diagnostics backend: configure toggles collection, spans time operations, and
 * capture records categorized errors.
 */
package com.briteto.babylog.telemetry

interface DiagnosticSink {
    fun configure(enabled: Boolean)
    fun activationPermit(): Long = 0
    /**
     * By default the permit is ignored and only the flag is applied. activationPermit and revoke
     * both default to 0.
     */
    fun configure(enabled: Boolean, expectedPermit: Long) {
        configure(enabled)
    }
    fun prepareScope(scopeDigest: String) {}
    fun revoke(): Long = 0
    fun clear()
    fun startSpan(operation: DiagnosticOperation): DiagnosticSpan
    fun startStartup(elapsedSinceProcessStartMs: Long): DiagnosticSpan = startSpan(DiagnosticOperation.APP_START)
    fun frames(operation: DiagnosticOperation, totalFrames: Int, slowFrames: Int, frozenFrames: Int) {}
    fun capture(operation: DiagnosticOperation, error: DiagnosticError, cause: Throwable? = null)
    fun shutdown()
}

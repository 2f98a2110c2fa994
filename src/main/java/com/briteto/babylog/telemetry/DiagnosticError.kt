/*
 * Error categories that telemetry reports, each with the wire string sent for it.
 */
package com.briteto.babylog.telemetry

enum class DiagnosticError(val wire: String) {
    NETWORK("network"),
    UNAUTHORIZED("unauthorized"),
    FORBIDDEN("forbidden"),
    CONFLICT("conflict"),
    STORAGE("storage"),
    VALIDATION("validation"),
    UNKNOWN("unknown");

    /**
     * True only for STORAGE and UNKNOWN.
     */
    val reportsIssue: Boolean get() = this == STORAGE || this == UNKNOWN
}

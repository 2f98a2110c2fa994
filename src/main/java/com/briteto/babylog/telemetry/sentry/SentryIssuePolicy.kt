/*
 * Tells whether a code matches a non-reporting DiagnosticError; null or unknown codes give false.
 */
package com.briteto.babylog.telemetry.sentry

import com.briteto.babylog.telemetry.DiagnosticError

internal object SentryIssuePolicy {
    fun isExpectedCode(code: String?): Boolean =
        DiagnosticError.entries.any {
            it.wire == code && !it.reportsIssue
        }
}

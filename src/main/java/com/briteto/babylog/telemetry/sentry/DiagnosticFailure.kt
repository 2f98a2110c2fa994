/*
 * Declares an unchecked exception with no message or cause of its own.
 */
package com.briteto.babylog.telemetry.sentry

internal class DiagnosticFailure : RuntimeException()

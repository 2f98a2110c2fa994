/*
 * Packs a telemetry binding context, consent and a non-null operation into the nullable-operation
 * triple type that FrameMonitorCollector receives.
 */
package com.briteto.babylog

import com.briteto.babylog.telemetry.DiagnosticOperation
import com.briteto.babylog.telemetry.TelemetryConsent
import com.briteto.babylog.telemetry.integration.TelemetryBindingContext

internal fun TelemetryBindingContext.toTelemetryTriple(
    consent: TelemetryConsent,
    operation: DiagnosticOperation
): Triple<TelemetryBindingContext, TelemetryConsent, DiagnosticOperation?> {
    return Triple(this, consent, operation)
}

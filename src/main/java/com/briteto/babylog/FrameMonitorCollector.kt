/*
 * Starts or stops frame monitoring on the activity as each telemetry state arrives. Monitoring
 * runs only while telemetry is allowed and diagnostics consent is enabled.
 */
package com.briteto.babylog

import com.briteto.babylog.telemetry.DiagnosticOperation
import com.briteto.babylog.telemetry.TelemetryConsent
import com.briteto.babylog.telemetry.integration.TelemetryBindingContext
import com.briteto.babylog.telemetry.integration.TelemetryFrameMonitor
import kotlinx.coroutines.flow.FlowCollector

internal class FrameMonitorCollector(
    private val activity: MainActivity
) : FlowCollector<Triple<TelemetryBindingContext, TelemetryConsent, DiagnosticOperation?>> {
    override suspend fun emit(value: Triple<TelemetryBindingContext, TelemetryConsent, DiagnosticOperation?>) {
        val (telemetry, consent, operation) = value
        if (telemetry.allowed && consent.diagnosticsEnabled) {
            // Reuses the monitor stored on the activity, so repeated allowed emissions never start
            // a second one.
            val monitor = activity.frameMonitor
                ?: TelemetryFrameMonitor(
                    window = activity.window,
                    reporter = activity.app.telemetryBinding::frameReporter
                ).also {
                    activity.frameMonitor = it
                    it.start()
                }
            // A null operation skips the screen call.
            operation?.let(monitor::screen)
        } else {
            activity.frameMonitor?.stop()
            // Clearing the field lets a later allowed emission build and start a fresh monitor.
            activity.frameMonitor = null
        }
    }
}

/*
 * Result of one binding check: the session, whether collection is allowed, and whether the outcome
 * is known.
 */
package com.briteto.babylog.telemetry.integration

import com.briteto.babylog.telemetry.TelemetrySession

internal data class BindingDecision(
    val session: TelemetrySession?,
    val allowed: Boolean,
    val known: Boolean,
)

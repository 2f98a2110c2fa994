package com.briteto.babylog.telemetry

import kotlinx.serialization.Serializable

/**
 * Wraps a [TelemetryWireEvent] with its [scopeDigest], the attempt counter
 * and the time of the next attempt.
 */
@Serializable
data class QueuedTelemetry(
    val event: TelemetryWireEvent,
    val scopeDigest: String,
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0,
)

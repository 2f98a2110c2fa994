/*
 * Serializable telemetry state, including consent, opt-in flags and queued entries.
 */
package com.briteto.babylog.telemetry

import kotlinx.serialization.Serializable

/**
 * Omitted flags decode as false and an omitted queue decodes as empty.
 */
@Serializable
internal data class StoredTelemetry(
    val version: Int,
    val consentVersion: Int,
    val environment: String,
    val reviewed: Boolean,
    val metricsEnabled: Boolean = false,
    val diagnosticsEnabled: Boolean = false,
    val installId: String,
    val queue: List<QueuedTelemetry> = emptyList(),
)

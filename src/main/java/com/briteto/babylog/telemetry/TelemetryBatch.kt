/*
 * Serializable batch of wire events, whose platform defaults to "android" when omitted.
 */
package com.briteto.babylog.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryBatch(
    val platform: String = "android",
    val events: List<TelemetryWireEvent>,
)

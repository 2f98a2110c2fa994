/*
 * Serializable event shape: a name, a string event id and time, and a free-form JSON property
 * object.
 */
package com.briteto.babylog.telemetry

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TelemetryWireEvent(
    val name: String,
    val eventId: String,
    val occurredAt: String,
    val properties: JsonObject,
)

/*
 * Pairs a telemetry entry with an id that must be a random (version 4, IETF variant) UUID.
 */
package com.briteto.babylog.telemetry

import java.util.UUID

data class TelemetryVisit(
    val entry: TelemetryEntry,
    val id: UUID = UUID.randomUUID(),
) {
    init {
        require(id.version() == 4 && id.variant() == 2)
    }
}

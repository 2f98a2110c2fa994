/*
 * Record kinds, each paired with the lowercase string used for it on the wire.
 */
package com.briteto.babylog.telemetry

public enum class TelemetryRecordKind(public val wire: String) {
    FEEDING("feeding"),
    SLEEP("sleep"),
    DIAPER("diaper"),
    GROWTH("growth"),
    MEDICAL_RELATED("medical_related"),
    CUSTOM("custom"),
    OTHER("other"),
}

/*
 * Names device families, each with a lowercase wire string for sending.
 */
package com.briteto.babylog.telemetry

enum class TelemetryDeviceFamily(val wire: String) {
    PHONE("phone"),
    TABLET("tablet"),
}
